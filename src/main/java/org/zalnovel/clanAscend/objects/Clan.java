package org.zalnovel.clanAscend.objects;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.zalnovel.clanAscend.ClanAscend;

/**
 * A clan in memory. State that DataManager does not write as a field of its own (open, stealth,
 * allies, creation time, home, chest, max members, description) lives in settings, so both the
 * YAML and the database storage keep it without knowing about it.
 */
public class Clan {
    private final String id;
    private String name;
    private String tag;
    private UUID leader;
    private String leaderName;
    private String color = "&6";
    private int power = 100;
    private int maxPower = 1000;
    private int level = 1;
    private int experience = 0;
    private int kothCaptures = 0;
    private String tagColor = "&6";
    private String tagFormat = "";
    private String tagStyle = "none";
    private String glowEffect = "none";
    private final Map<String, Object> settings = new LinkedHashMap<>();
    // Keyed by UUID, so adding a player twice keeps one entry; insertion order keeps the leader first.
    private final Map<UUID, ClanMember> members = new LinkedHashMap<>();
    private final Set<UUID> officers = new HashSet<>();
    private final Set<UUID> coLeaders = new HashSet<>();

    /**
     * An empty or null leaderUuid makes a clan without a leader (created from the web panel).
     * Loaders overwrite createdAt and maxMembers afterwards with what they stored.
     */
    public Clan(String id, String name, String tag, String leaderUuid, String leaderName, int maxMembers) {
        this.id = id;
        this.name = name;
        this.tag = tag;
        this.leaderName = leaderName;
        settings.put("createdAt", System.currentTimeMillis());
        settings.put("maxMembers", maxMembers);
        if (leaderUuid != null && !leaderUuid.isEmpty()) {
            this.leader = UUID.fromString(leaderUuid);
            members.put(leader, new ClanMember(leader, leaderName, id, "leader"));
        }
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public UUID getLeader() { return leader; }
    public String getLeaderUUID() { return leader == null ? null : leader.toString(); }
    public String getLeaderName() { return leaderName; }
    // In settings, because the YAML storage writes no description field of its own.
    public String getDescription() { return settings.get("description") instanceof String d ? d : ""; }
    public void setDescription(String description) { settings.put("description", description); }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public int getPower() { return power; }
    public void setPower(int power) { this.power = power; }
    public int getMaxPower() { return maxPower; }
    public void setMaxPower(int maxPower) { this.maxPower = maxPower; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public int getExperience() { return experience; }
    public void setExperience(int experience) { this.experience = experience; }
    public int getKothCaptures() { return kothCaptures; }
    public void setKothCaptures(int kothCaptures) { this.kothCaptures = kothCaptures; }
    public void incrementKothCaptures() { kothCaptures++; }
    public String getTagColor() { return tagColor; }
    public void setTagColor(String tagColor) { this.tagColor = tagColor; }
    public String getTagFormat() { return tagFormat; }
    public void setTagFormat(String tagFormat) { this.tagFormat = tagFormat; }
    public String getTagStyle() { return tagStyle; }
    public void setTagStyle(String tagStyle) { this.tagStyle = tagStyle; }
    public String getGlowEffect() { return glowEffect; }
    public void setGlowEffect(String glowEffect) { this.glowEffect = glowEffect; }
    public Map<String, Object> getSettings() { return settings; }

    /**
     * Read through Number: the database path brings settings back from JSON as Double.
     */
    public int getMaxMembers() {
        return settings.get("maxMembers") instanceof Number n ? n.intValue() : 20;
    }

    /**
     * The previous leader stays a member; the new one leaves the rank sets, since leader is above
     * them.
     */
    public void setLeader(UUID uuid) {
        this.leader = uuid;
        officers.remove(uuid);
        coLeaders.remove(uuid);
        ClanMember member = members.get(uuid);
        this.leaderName = member != null && member.getPlayerName() != null
                ? member.getPlayerName() : Bukkit.getOfflinePlayer(uuid).getName();
    }

    /** Copies, so callers may change the clan while they walk the result. */
    public List<ClanMember> getMembers() { return new ArrayList<>(members.values()); }
    public Set<UUID> getMemberUUIDs() { return new LinkedHashSet<>(members.keySet()); }
    public ClanMember getMember(UUID uuid) { return members.get(uuid); }
    public int getMemberCount() { return members.size(); }

    public String getMemberRole(UUID uuid) {
        if (isLeader(uuid)) return "leader";
        if (isCoLeader(uuid)) return "co-leader";
        if (isOfficer(uuid)) return "officer";
        return "member";
    }

    /**
     * Refuses a player already in the clan or a full clan; the new member starts at the lowest rank.
     * The name is the one the caller looked the player up by, since a player the server has never
     * seen has no name by UUID.
     */
    public boolean addMember(UUID uuid, String name) {
        if (members.containsKey(uuid) || members.size() >= getMaxMembers()) return false;
        members.put(uuid, new ClanMember(uuid, name, id, "member"));
        return true;
    }

    /**
     * Used by the loaders: no size limit, and the member's stored role goes into the rank sets.
     * A record for a player already present replaces the first one (it carries the stored kills).
     */
    public void addMember(ClanMember member) {
        UUID uuid = member.getPlayerUUID();
        members.put(uuid, member);
        String role = member.getRole();
        if ("leader".equalsIgnoreCase(role)) setLeader(uuid);
        else if ("co-leader".equalsIgnoreCase(role)) coLeaders.add(uuid);
        else if ("officer".equalsIgnoreCase(role)) officers.add(uuid);
    }

    public void removeMember(UUID uuid) {
        members.remove(uuid);
        officers.remove(uuid);
        coLeaders.remove(uuid);
    }

    public boolean isMember(UUID uuid) { return members.containsKey(uuid); }
    public boolean isLeader(UUID uuid) { return uuid != null && uuid.equals(leader); }
    public boolean isCoLeader(UUID uuid) { return coLeaders.contains(uuid); }
    public boolean isOfficer(UUID uuid) { return officers.contains(uuid); }
    public void addOfficer(UUID uuid) { officers.add(uuid); }
    public void removeOfficer(UUID uuid) { officers.remove(uuid); }
    public void addCoLeader(UUID uuid) { coLeaders.add(uuid); }
    public void removeCoLeader(UUID uuid) { coLeaders.remove(uuid); }

    /** Only confirmed alliances are in "allies"; pending ones are in "allyRequests". */
    public boolean isAlliedWith(String clanId) {
        return settings.get("allies") instanceof List<?> allies && allies.contains(clanId);
    }

    public boolean isOpen() { return Boolean.TRUE.equals(settings.get("open")); }
    public void setOpen(boolean open) { settings.put("open", open); }
    public boolean isStealthEnabled() { return Boolean.TRUE.equals(settings.get("stealth")); }
    public void setStealthEnabled(boolean stealth) { settings.put("stealth", stealth); }

    public int getClaimCount() {
        ClanAscend plugin = ClanAscend.getInstance();
        return plugin == null || plugin.getClaimManager() == null ? 0 : plugin.getClaimManager().getClaimCount(id);
    }

    public String getFormattedCreationDate() {
        long createdAt = settings.get("createdAt") instanceof Number n ? n.longValue() : 0L;
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(createdAt));
    }
}
