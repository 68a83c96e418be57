package com.zalrono.admin.core.store;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Replaces a file so that readers, and the file after a crash, see either the old or the new
 * complete content, never a partial write.
 */
public final class AtomicFiles {

    private AtomicFiles() {
    }

    /** Writes the whole content to the stream it is given; it may close the stream. */
    @FunctionalInterface
    public interface Writer {
        void write(OutputStream out) throws IOException;
    }

    /**
     * Writes into a temporary file in the target's folder, forces it to disk, then moves it over
     * the target in one atomic step. On any failure, including a file system that cannot move
     * atomically, the temporary file is deleted, the target is left as it was and the
     * IOException reaches the caller.
     */
    public static void write(Path target, Writer writer) throws IOException {
        // Making the path absolute first means a bare file name still has a parent folder for the
        // temporary file.
        Path absolute = target.toAbsolutePath();
        Path dir = absolute.getParent();
        Files.createDirectories(dir);
        // The temporary file sits beside the target, on the same file store, so the move can be
        // atomic.
        Path temp = Files.createTempFile(dir, absolute.getFileName().toString(), ".tmp");
        // This is set only after the move succeeds, so every earlier failure deletes the temporary
        // file.
        boolean moved = false;
        try {
            // WRITE without CREATE relies on the file that createTempFile just made.
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                OutputStream file = Channels.newOutputStream(channel);
                // Writers such as compressed NBT close their stream when done; closing here only
                // flushes, so the channel stays open for the force below.
                OutputStream out = new FilterOutputStream(file) {
                    @Override
                    public void write(byte[] bytes, int offset, int length) throws IOException {
                        // This is overridden because FilterOutputStream writes arrays one byte at
                        // a time.
                        file.write(bytes, offset, length);
                    }

                    @Override
                    public void close() throws IOException {
                        flush();
                    }
                };
                writer.write(out);
                // This flush covers writers that never close the stream.
                out.flush();
                // force(true) also syncs metadata, so the data is on disk before the rename makes
                // it visible.
                channel.force(true);
            }
            Files.move(temp, absolute, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            moved = true;
        } finally {
            if (!moved) Files.deleteIfExists(temp);
        }
    }
}
