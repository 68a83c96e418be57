/*
 * Tracks each player's board quests, tutorial lesson and events, and keeps the client's view in
 * step with the server. state builds a full snapshot from the store and the player's progress tag.
 * send pushes that snapshot and records it in SENT, while tick and sync compare later snapshots
 * against it and send only the progress entries that changed. Progress arrives through advance,
 * which tick calls for timed and position goals; advance marks players in DIRTY and community
 * events in SHARED_DIRTY so the next tick resyncs them. Client requests enter through act, which
 * throttles them, runs player actions, and hands owner edits to edit, which checks a revision,
 * applies the change, rolls it back on failure and rebroadcasts state.
 */
package com.zalrono.admin.platform.adventure;

import com.zalrono.admin.ZalronoAdmin;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.core.adventure.AdventureState;
import com.zalrono.admin.core.adventure.AdventureTemplates;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.net.ClientProto;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SAdventure;
import com.zalrono.admin.platform.net.packet.S2CAdventure;
import com.zalrono.admin.platform.net.packet.S2CAdventureDelta;
import com.zalrono.admin.platform.net.packet.S2CResult;
import com.zalrono.admin.platform.net.packet.S2CRewardSample;
import com.zalrono.admin.platform.owner.OwnerAccess;
import com.zalrono.admin.platform.store.AdminStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class AdventureService {
    private AdventureService(){}
    /**
     * Last full snapshot sent to each player, the baseline that sync diffs against.
     */
    private static final Map<UUID, AdventureState> SENT = new HashMap<>();
    /**
     * System.nanoTime of each player's last accepted request, used for throttling in act.
     */
    private static final Map<UUID, Long> REQUESTS = new HashMap<>();
    /**
     * Players whose view must be resynced on the next tick.
     */
    private static final Set<UUID> DIRTY = new HashSet<>();
    /**
     * Ids of community events whose members' progress changed since the last tick.
     */
    private static final Set<String> SHARED_DIRTY = new HashSet<>();
    /**
     * Cached quest pick, valid only for one store revision, one board and one rotation cycle.
     */
    private record Assignment(long revision, Adventure.Board board, long cycle, List<Adventure.Quest> quests) {}
    private static final Map<UUID, Assignment> ASSIGNMENTS = new HashMap<>();

    /**
     * Adventures run only with a valid license and pro mode; otherwise clients get the locked
     * state.
     */
    public static boolean enabled(){return LicenseGate.valid() && AdminServerState.pro();}
    /**
     * Drops every per-player cache entry; reset also clears the shared event marks.
     */
    public static void forget(UUID id){SENT.remove(id); REQUESTS.remove(id); DIRTY.remove(id); ASSIGNMENTS.remove(id);}
    public static void reset(){SENT.clear(); REQUESTS.clear(); DIRTY.clear(); SHARED_DIRTY.clear(); ASSIGNMENTS.clear();}
    /**
     * Quest picks are recomputed only when the revision, board settings or rotation cycle change,
     * so Adventure.select runs about once per cycle rather than on every tick. A disabled board
     * yields no quests and leaves the cache alone.
     */
    private static List<Adventure.Quest> assigned(ServerPlayer p,AdventureStore s,long now){long cycle=AdventureProgress.cycle(p,s.board,now); if(!s.board.enabled())return List.of(); Assignment cached=ASSIGNMENTS.get(p.getUUID()); if(cached!=null&&cached.revision==s.revision&&cached.board.equals(s.board)&&cached.cycle==cycle)return cached.quests; List<Adventure.Quest> result=Adventure.select(s.quests.values(),s.board,p.getUUID(),cycle); ASSIGNMENTS.put(p.getUUID(),new Assignment(s.revision,s.board,cycle,result)); return result;}

    public static AdventureState state(ServerPlayer p,long now){
        boolean owner=OwnerAccess.isOwner(p), configured=OwnerAccess.configured(p.server);
        if(!enabled())return AdventureState.locked(owner,configured,now);
        AdventureStore s=AdventureStore.get(p.server); CompoundTag root=AdventureProgress.root(p);
        List<AdventureState.QuestRow> quests=new ArrayList<>();
        // locked is true while the prerequisite is unclaimed; the false flag selects the
        // board-quest tag, while tutorial steps use true.
        for(var q:assigned(p,s,now)){CompoundTag r=AdventureProgress.quest(p,q,false); quests.add(new AdventureState.QuestRow(q,r.getInt("progress"),r.getBoolean("claimed"),!unlocked(p,q)));}
        List<AdventureState.EventRow> events=new ArrayList<>();
        // ended events stay listed for seven more days
        for(var e:s.events.values()) if(e.published()&&now<e.ends()+604_800_000L){var m=s.members(e.id()); var r=AdventureProgress.event(p,e.id()); events.add(new AdventureState.EventRow(e,m.containsKey(p.getUUID()),m.getOrDefault(p.getUUID(),0),s.total(e.id(),e.goal().amount()),m.size(),r.getBoolean("claimed")));}
        // The index equals the step count once every step is done; step is then null with progress
        // 0. The last flag asks the client to show the introduction until the player has started
        // or paused the guide.
        AdventureState.Lesson lesson=null; if(s.tutorial.enabled()&&!s.tutorial.steps().isEmpty()){int i=AdventureProgress.lessonIndex(p,s.tutorial); var q=i<s.tutorial.steps().size()?s.tutorial.steps().get(i):null; lesson=new AdventureState.Lesson(s.tutorial.title(),s.tutorial.introduction(),i,s.tutorial.steps().size(),q,q==null?0:AdventureProgress.quest(p,q,true).getInt("progress"),root.getBoolean("paused"),!root.getBoolean("introduced"));}
        // Tracked keys are q:, e: or t: plus an id, and key is an effectively final copy for the
        // lambdas. The key survives only if it names an unclaimed unlocked quest, a joined
        // unclaimed event, or the current unpaused lesson step; otherwise it is also cleared in
        // the player's tag, so building state writes data. For example, a tracked q:mine is
        // dropped here once mine is claimed.
        String tracked=root.getString("tracked"); String key=tracked; boolean valid=quests.stream().anyMatch(r->key.equals("q:"+r.quest().id())&&!r.claimed()&&!r.locked())||events.stream().anyMatch(r->key.equals("e:"+r.event().id())&&r.joined()&&!r.claimed())||(lesson!=null&&lesson.step()!=null&&key.equals("t:"+lesson.step().id())&&!lesson.paused()); if(!valid){tracked=""; root.putString("tracked","");}
        // nextRotation is 0 while the board is off; only owners receive the full catalog.
        return new AdventureState(true,owner,configured,s.revision,now,s.board.enabled()?s.board.next(now):0,tracked,List.copyOf(quests),List.copyOf(events),lesson,owner?new AdventureState.OwnerCatalog(s.board,List.copyOf(s.quests.values()),List.copyOf(s.events.values()),s.tutorial):null);
    }

    /**
     * Clients without the v13 protocol get nothing, and the sent snapshot becomes the baseline for
     * later deltas.
     */
    public static void send(ServerPlayer p){
        if(!ClientProto.supportsV13(p)) return;
        AdventureState s=state(p,System.currentTimeMillis()); SENT.put(p.getUUID(),s); Net.send(p,new S2CAdventure(s));
    }

    /**
     * Flattens a snapshot into progress entries keyed like tracked ids, in quest, event, lesson
     * order. Quest entries carry no total or joined flag, and the lesson entry is never marked
     * claimed.
     */
    private static Map<String,AdventureState.Progress> progress(AdventureState s){Map<String,AdventureState.Progress> out=new LinkedHashMap<>(); for(var q:s.quests())out.put("q:"+q.quest().id(),new AdventureState.Progress("q:"+q.quest().id(),q.progress(),q.claimed(),0,false)); for(var e:s.events())out.put("e:"+e.event().id(),new AdventureState.Progress("e:"+e.event().id(),e.progress(),e.claimed(),e.total(),e.joined())); if(s.lesson()!=null&&s.lesson().step()!=null)out.put("t:"+s.lesson().step().id(),new AdventureState.Progress("t:"+s.lesson().step().id(),s.lesson().progress(),false,0,false)); return out;}
    private static void sync(ServerPlayer p){
        if(!ClientProto.supportsV13(p)) return;
        AdventureState s=state(p,System.currentTimeMillis()); AdventureState old=SENT.get(p.getUUID());
        // A full resend happens whenever a header field changes or the key set differs, for
        // example when the rotation picks new quests or an event appears, because the delta below
        // only lists entries whose value changed.
        if(old==null||old.pro()!=s.pro()||old.owner()!=s.owner()||old.ownerConfigured()!=s.ownerConfigured()||old.revision()!=s.revision()||old.nextRotation()!=s.nextRotation()||!progress(old).keySet().equals(progress(s).keySet())) {send(p);return;}
        // before.get cannot return null here, since both key sets were just found equal.
        var before=progress(old); var changed=progress(s).values().stream().filter(v->!v.equals(before.get(v.key()))).toList();
        if(!changed.isEmpty()||!old.tracked().equals(s.tracked()))Net.send(p,new S2CAdventureDelta(new AdventureState.Delta(s.revision(),s.now(),changed,s.tracked())));
        // The baseline moves forward even when no delta was sent, so the next comparison starts
        // from this snapshot.
        SENT.put(p.getUUID(),s);
    }

    public static void tick(MinecraftServer server){
        // Timed goals run once every 20 server ticks, one second at the normal tick rate;
        // wall-clock time drives rotation and event windows.
        long now=System.currentTimeMillis(); boolean tick=server.getTickCount()%20==0;
        for(var p:server.getPlayerList().getPlayers()){
            // PLAY_TIME therefore counts seconds. VISIT compares the squared distance from the
            // block centre with radius squared, avoiding a square root: radius 4 matches within
            // 16.0. Every player, enabled or not, is marked dirty once a second, which drives the
            // periodic sync below.
            if(tick){ if(enabled()&&!p.isSpectator()&&!p.isCreative()){advance(p,g->g.kind()==Adventure.Kind.PLAY_TIME,1); if(AdventureIntegrations.clanMember(p))advance(p,g->g.kind()==Adventure.Kind.CLAN_MEMBER,1); advance(p,g->g.kind()==Adventure.Kind.VISIT&&p.level().dimension().location().toString().equals(g.dimension())&&p.distanceToSqr(g.x()+0.5,g.y(),g.z()+0.5)<=(double)g.radius()*g.radius(),1);} DIRTY.add(p.getUUID()); }
            // A community event's total changes for every member, so anyone in a changed event is
            // resynced, not only the player who progressed.
            if(!SHARED_DIRTY.isEmpty()&&enabled()){AdventureStore s=AdventureStore.get(server); if(SHARED_DIRTY.stream().anyMatch(id->s.members(id).containsKey(p.getUUID())))DIRTY.add(p.getUUID());}
            if(DIRTY.remove(p.getUUID())) sync(p);
        }
        // Cleared after the loop so every online player was checked against the changed events
        // first.
        SHARED_DIRTY.clear();
    }

    /**
     * The predicate picks which goals count. Disabled mode, non-positive amounts, and spectator,
     * creative or dead players are ignored. Each amount goes through Adventure.add with the goal
     * amount as its third argument.
     */
    public static void advance(ServerPlayer p,Predicate<Adventure.Goal> matches,int amount){if(!enabled()||amount<=0||p.isSpectator()||p.isCreative()||!p.isAlive())return; AdventureStore s=AdventureStore.get(p.server); long now=System.currentTimeMillis();
        // Only quests in the player's current assignment count; quests off the rotation gain
        // nothing even when they match.
        for(var q:assigned(p,s,now))if(unlocked(p,q)&&matches.test(q.goal()))increment(p,AdventureProgress.quest(p,q,false),q.goal().amount(),amount);
        // The tutorial advances only its current step, and only after the player has started it
        // and while it is not paused.
        if(s.tutorial.enabled()&&AdventureProgress.root(p).getBoolean("introduced")&&!AdventureProgress.root(p).getBoolean("paused")){int i=AdventureProgress.lessonIndex(p,s.tutorial); if(i<s.tutorial.steps().size()){var q=s.tutorial.steps().get(i); if(unlocked(p,q)&&matches.test(q.goal()))increment(p,AdventureProgress.quest(p,q,true),q.goal().amount(),amount);}}
        // Only existing members progress, and only between start and end. A change invalidates the
        // cached total and marks the store for saving; community events also queue all their
        // members for resync through SHARED_DIRTY.
        for(var e:s.events.values())if(e.published()&&now>=e.starts()&&now<e.ends()&&matches.test(e.goal())){Map<UUID,Integer> m=s.members(e.id()); Integer old=m.get(p.getUUID()); if(old==null)continue; int next=Adventure.add(old,amount,e.goal().amount()); if(next!=old){m.put(p.getUUID(),next); s.invalidateTotal(e.id()); s.setDirty(); DIRTY.add(p.getUUID()); if(e.mode()==Adventure.EventMode.COMMUNITY)SHARED_DIRTY.add(e.id());}}
    }

    /**
     * A quest is unlocked once its prerequisite's board-quest tag has claimed set; an empty
     * prerequisite always unlocks.
     */
    private static boolean unlocked(ServerPlayer p,Adventure.Quest q){return q.prerequisite().isEmpty()||AdventureProgress.child(AdventureProgress.root(p),"quests").getCompound(q.prerequisite()).getBoolean("claimed");}
    /**
     * Claimed quests stop counting, and the write and dirty mark happen only on a real change, so
     * sync is not triggered needlessly.
     */
    private static void increment(ServerPlayer p,CompoundTag r,int goal,int amount){if(r.getBoolean("claimed"))return; int old=r.getInt("progress"),next=Adventure.add(old,amount,goal); if(old!=next){r.putInt("progress",next); DIRTY.add(p.getUUID());}}

    /**
     * Because the timestamp is stored only for accepted requests, requests spaced 100 ms apart get
     * through every other time: 0 passes, 100 is dropped, 200 passes.
     */
    public static void act(ServerPlayer p,C2SAdventure req){
        // drop requests arriving within 150 ms of the previous one
        long now=System.nanoTime(); Long last=REQUESTS.get(p.getUUID()); if(last!=null&&now-last<150_000_000)return; REQUESTS.put(p.getUUID(),now);
        // STATE works even when disabled and returns the locked view; every other op needs pro
        // mode.
        if(req.op()==C2SAdventure.Op.STATE){send(p);return;} if(!enabled()){reply(p,false,"pro_required");send(p);return;}
        AdventureStore s=AdventureStore.get(p.server); long t=System.currentTimeMillis();
        // REWARD_CAPTURE only reads the owner's held item and changes nothing. TRACK calls state
        // just to validate the new key, which clears it if it names nothing trackable. JOIN caps
        // an event at 1024 members and saves at once, removing the new member again if saving
        // fails so memory and disk agree. GUIDE_NEXT compares the request id with the current step
        // so a repeated request cannot skip a lesson; READ steps need no progress.
        try{ if(req.op()==C2SAdventure.Op.REWARD_CAPTURE){Adventure.require(OwnerAccess.isOwner(p)&&ClientProto.supportsV13(p),"owner_only"); Net.send(p,new S2CRewardSample(req.id(),RewardItems.capture(p.getMainHandItem(),0,p.registryAccess())));return;} if(req.op().owner){edit(p,req,s,t);return;} CompoundTag root=AdventureProgress.root(p); switch(req.op()){case TRACK->{root.putString("tracked",req.id());state(p,t);} case CLAIM->claim(p,s,req.id(),t); case JOIN->{var e=s.events.get(req.id()); Adventure.require(e!=null&&e.published()&&t<e.ends(),"event_closed"); var m=s.members(e.id()); Adventure.require(m.containsKey(p.getUUID())||m.size()<1024,"event_full"); if(!m.containsKey(p.getUUID())){m.put(p.getUUID(),0); try{s.flush(p.server);}catch(Exception ex){m.remove(p.getUUID());throw ex;}} root.putString("tracked","e:"+e.id()); SHARED_DIRTY.add(e.id());} case GUIDE_PAUSE->{root.putBoolean("paused",true); root.putBoolean("introduced",true);} case GUIDE_START->{root.putBoolean("paused",false); root.putBoolean("introduced",true); int i=AdventureProgress.lessonIndex(p,s.tutorial); if(s.tutorial.enabled()&&i<s.tutorial.steps().size())root.putString("tracked","t:"+s.tutorial.steps().get(i).id());} case GUIDE_NEXT->{int i=AdventureProgress.lessonIndex(p,s.tutorial); Adventure.require(s.tutorial.enabled()&&i<s.tutorial.steps().size(),"lesson_done"); var q=s.tutorial.steps().get(i); Adventure.require(q.id().equals(req.id()),"stale_lesson"); var r=AdventureProgress.quest(p,q,true); Adventure.require(q.goal().kind()==Adventure.Kind.READ||r.getInt("progress")>=q.goal().amount(),"incomplete"); if(deliver(p,q.prize(),r)&&i+1<s.tutorial.steps().size())root.putString("tracked","t:"+s.tutorial.steps().get(i+1).id());} default->throw new IllegalArgumentException("action");}
            // A full state follows every action. Failures below map IllegalArgumentException
            // messages to client reason keys, with unlisted ones becoming adventure_invalid; any
            // other exception is logged and reported as adventure_storage.
            send(p);
        }catch(IllegalArgumentException e){reply(p,false,switch(String.valueOf(e.getMessage())){case "reward_empty_hand"->"adventure_empty_hand"; case "reward_data_limit","catalog_bytes"->"adventure_reward_size"; case "active_limit"->"adventure_active_limit"; case "quest_limit"->"adventure_catalog_full"; case "chain_parent","chain_branch","chain_cycle"->"adventure_chain_invalid"; case "clans_missing"->"adventure_clans_missing"; default->"adventure_invalid";});send(p);}catch(Exception e){ZalronoAdmin.LOG.error("[Zalrono Admin] Adventure action failed",e);reply(p,false,"adventure_storage");send(p);}
    }

    /**
     * Only quests in the current assignment can be claimed. After a delivered claim of the tracked
     * quest, tracking moves to the first unclaimed assigned quest that names it as prerequisite.
     * Event claims share the seven-day grace window. Personal events need the player's own goal
     * amount, community events the minimum share plus a total reaching the goal: with minimum 10
     * and goal 500, own 12 and total 480 still fails. The store is flushed before the prize is
     * granted.
     */
    private static void claim(ServerPlayer p,AdventureStore s,String id,long t) throws IOException{if(id.startsWith("q:")){var q=assigned(p,s,t).stream().filter(x->id.equals("q:"+x.id())).findFirst().orElseThrow(()->new IllegalArgumentException("quest")); Adventure.require(unlocked(p,q),"chain_locked"); var r=AdventureProgress.quest(p,q,false); Adventure.require(r.getInt("progress")>=q.goal().amount(),"incomplete"); if(deliver(p,q.prize(),r)&&AdventureProgress.root(p).getString("tracked").equals(id))assigned(p,s,t).stream().filter(x->x.prerequisite().equals(q.id())&&!AdventureProgress.quest(p,x,false).getBoolean("claimed")).findFirst().ifPresent(x->AdventureProgress.root(p).putString("tracked","q:"+x.id()));} else if(id.startsWith("e:")){var e=s.events.get(id.substring(2)); Adventure.require(e!=null&&e.published()&&t>=e.starts()&&t<e.ends()+604_800_000L,"event_closed"); int own=s.members(e.id()).getOrDefault(p.getUUID(),0); Adventure.require(e.mode()==Adventure.EventMode.PERSONAL?own>=e.goal().amount():own>=e.minimum()&&s.total(e.id(),e.goal().amount())>=e.goal().amount(),"incomplete"); s.flush(p.server); deliver(p,e.prize(),AdventureProgress.event(p,e.id()));} else throw new IllegalArgumentException("claim");}
    /**
     * Returns true only when the prize was granted; an already claimed tag is refused before
     * RewardDelivery.grant is called.
     */
    private static boolean deliver(ServerPlayer p,Adventure.Prize prize,CompoundTag r){if(r.getBoolean("claimed")){reply(p,false,"adventure_claimed");return false;} if(!RewardDelivery.grant(p,prize,r)){reply(p,false,"adventure_inventory");return false;} reply(p,true,"adventure_reward");return true;}

    /**
     * Owner edits use optimistic concurrency: a request carrying an older revision gets a conflict
     * reply and the current state instead of being applied.
     */
    private static void edit(ServerPlayer p,C2SAdventure req,AdventureStore s,long t) throws IOException{Adventure.require(OwnerAccess.isOwner(p),"owner_only");
        if(req.revision()!=s.revision){reply(p,false,"adventure_conflict");send(p);return;}
        // Snapshots are taken before any change; the participants copy is a shallow HashMap copy,
        // and both are restored if a check or the save fails.
        AdventureStore.Catalog old=s.catalog(); var claims=new HashMap<>(s.participants);
        try{switch(req.op()){
            // Resaving an existing id is allowed at the 64-quest limit; only new ids count against
            // it.
            case QUEST_SAVE->{Adventure.Quest q=AdventureStore.JSON.fromJson(req.json(),Adventure.Quest.class); q.validate(false); validate(p.server,q); Adventure.require(s.quests.containsKey(q.id())||s.quests.size()<64,"quest_limit"); s.quests.put(q.id(),q);} case QUEST_DELETE->s.quests.remove(req.id());
            // Changing selection, hours or count restarts rotation from now with a new seed, which
            // redraws everyone's assignment; toggling enabled keeps the anchor and seed.
            case BOARD_SAVE->{Adventure.Board b=AdventureStore.JSON.fromJson(req.json(),Adventure.Board.class); b.validate(); boolean reroll=b.selection()!=s.board.selection()||b.hours()!=s.board.hours()||b.count()!=s.board.count(); s.board=new Adventure.Board(b.enabled(),b.selection(),b.count(),b.hours(),reroll?t:s.board.anchor(),reroll?new Random().nextLong():s.board.seed());}
            // Presets 0 to 3 reinstall template quests and replace the whole board with a fresh
            // anchor and seed.
            case PRESET->{int preset=Integer.parseInt(req.id()); Adventure.require(preset>=0&&preset<=3,"preset"); AdventureTemplates.install(s.quests,preset==0,true); s.board=AdventureTemplates.board(preset,t,new Random().nextLong());}
            case TEMPLATES_ADD->AdventureTemplates.install(s.quests,s.board.selection()==Adventure.Selection.ALL,false);
            // putIfAbsent leaves existing quests with the same ids untouched; the 64 limit is
            // checked after insertion, and the catch rolls back an overflow.
            case CHAIN_ADD->{boolean clans=req.id().equals("clans"); Adventure.require(!clans||AdventureIntegrations.clansAvailable(),"clans_missing"); for(var q:AdventureTemplates.homeChain(clans)){validate(p.server,q); s.quests.putIfAbsent(q.id(),q);} Adventure.require(s.quests.size()<=64,"quest_limit");}
            case TUTORIAL_SAVE->{Adventure.Tutorial tutorial=AdventureStore.JSON.fromJson(req.json(),Adventure.Tutorial.class); tutorial.validate(); for(var q:tutorial.steps())validate(p.server,q); s.tutorial=tutorial;}
            // The event's fields reuse the quest validator by wrapping them in a quest. A
            // published event is frozen except for an identical resave. Newly publishing needs an
            // end in the future and a start no more than 60 s in the past. Deleting also drops its
            // participants and cached total.
            case EVENT_SAVE->{Adventure.Event e=AdventureStore.JSON.fromJson(req.json(),Adventure.Event.class); e.validate(); validate(p.server,new Adventure.Quest(e.id(),e.title(),e.description(),e.icon(),e.goal(),e.prize(),true)); Adventure.Event existing=s.events.get(e.id()); Adventure.require(existing!=null||s.events.size()<16,"event_limit"); Adventure.require(existing==null||!existing.published()||existing.equals(e),"event_published"); if(e.published()&&(existing==null||!existing.published()))Adventure.require(e.ends()>t&&e.starts()>=t-60000,"event_dates"); s.events.put(e.id(),e);} case EVENT_DELETE->{s.events.remove(req.id()); s.participants.remove(req.id()); s.invalidateTotal(req.id());}
            // These checks cover the whole catalog after the change: an ALL board allows at most 8
            // enabled root quests, chains must validate, and the JSON catalog stays within 100,000
            // chars. The revision is bumped before saving, so clients holding the old one get
            // conflicts.
            default->throw new IllegalArgumentException("owner_action");} Adventure.require(!s.board.enabled()||s.board.selection()!=Adventure.Selection.ALL||s.quests.values().stream().filter(q->q.enabled()&&q.prerequisite().isEmpty()).count()<=8,"active_limit"); Adventure.validateChains(s.quests.values()); Adventure.require(AdventureStore.JSON.toJson(s.catalog()).length()<=100_000,"catalog_bytes"); s.revision++; s.flush(p.server); }catch(IOException|RuntimeException e){s.restore(old); s.participants.clear(); s.participants.putAll(claims); throw e;}
        // The audit entry names the op in lower case, so QUEST_SAVE logs as adventure_quest_save.
        // Every online player gets a full state because the revision changed.
        AdminStore.get(p.server).log(p.getGameProfile().getName(),"adventure_"+req.op().name().toLowerCase(Locale.ROOT),req.id(),"revision="+s.revision); reply(p,true,"adventure_saved"); for(var player:p.server.getPlayerList().getPlayers())send(player);
    }

    /**
     * The icon must be a registered item, a prize stack must build, clan goals need the clans
     * integration, and visit goals a loaded dimension. Targets starting with # are tags looked up
     * in the registry for the kind: blocks for BREAK, entity types for KILL, items for CRAFT and
     * CONSUME. So #minecraft:logs for a BREAK goal is checked against block tags.
     */
    private static void validate(MinecraftServer server,Adventure.Quest q){var g=q.goal(); var icon=ResourceLocation.tryParse(q.icon()); Adventure.require(icon!=null&&BuiltInRegistries.ITEM.containsKey(icon),"icon"); if(q.prize().count()>0)RewardItems.stack(q.prize(),server.registryAccess()); if(g.kind()==Adventure.Kind.CLAN_MEMBER)Adventure.require(AdventureIntegrations.clansAvailable(),"clans_missing"); if(g.kind()==Adventure.Kind.VISIT)Adventure.require(server.levelKeys().stream().anyMatch(key->key.location().toString().equals(g.dimension())),"dimension"); if(g.kind()==Adventure.Kind.BREAK||g.kind()==Adventure.Kind.KILL||g.kind()==Adventure.Kind.CRAFT||g.kind()==Adventure.Kind.CONSUME){boolean tagged=g.target().startsWith("#"); ResourceLocation target=ResourceLocation.tryParse(tagged?g.target().substring(1):g.target()); Adventure.require(target!=null,"target"); var registry=g.kind()==Adventure.Kind.BREAK?BuiltInRegistries.BLOCK:g.kind()==Adventure.Kind.KILL?BuiltInRegistries.ENTITY_TYPE:BuiltInRegistries.ITEM; if(!tagged)Adventure.require(registry.containsKey(target),"target"); else Adventure.require(registry.getTagNames().anyMatch(key->key.location().equals(target)),"target_tag");}}
    /**
     * Sends the client a success flag with a reason key.
     */
    private static void reply(ServerPlayer p,boolean ok,String reason){Net.send(p,new S2CResult(ok,reason));}
}
