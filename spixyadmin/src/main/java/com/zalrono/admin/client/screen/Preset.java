package com.zalrono.admin.client.screen;

import com.zalrono.admin.core.perm.Cap;

import java.util.Set;

/** Пресет прав: ключ и набор возможностей. */
record Preset(String key, Set<Cap> caps) {
}
