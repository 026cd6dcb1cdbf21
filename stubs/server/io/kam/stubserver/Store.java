// Stand-in for the app's API server: the in-memory state of StubServer (seeded from stubs/server/seed/seed.json), public for tests' assertions.
package io.kam.stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class Store {

    public static class UserRec {
        public long id;
        public String username, email, password, token, fbuid, facebookToken, avatarUrl;
        public final Set<Long> following = new LinkedHashSet<Long>();
    }

    public static class StickerRec {
        public long id;
        public String name, imageUrl, animatedUrl, mime;
        public int width, height, fileSize, useCount;
    }

    public static class CollageRec {
        public long id, userId, timestamp, parentId;
        public String photoUrl, animatedUrl, urls;
        public int views;
        public final List<Long> stickers = new ArrayList<Long>();
        public final Set<Long> likes = new LinkedHashSet<Long>();
        public final Set<Long> reports = new LinkedHashSet<Long>();
    }

    public static class CollectionRec {
        public long id, userId, timestamp;
        public String name;
        public boolean featured;
        public final List<Long> stickers = new ArrayList<Long>();
        public final Set<Long> favorites = new LinkedHashSet<Long>();
    }

    public static class CommentRec {
        public long id, userId, commentableId, timestamp;
        public String body, commentableType;
    }

    /** One thing a user did: key is collage.create/like/comment, collection.create/favorite/comment or relationship.create. */
    public static class ActivityRec {
        public long id, timestamp, userId, trackableId, recipientId, collageId, collectionId;
        public String key, trackableType, body;
    }

    public static class KeywordRec {
        public long id;
        public String phrase;
        public int searchCount;
    }

    public static class PhotoRec {
        public String mediaUrl;
        public int retweetCount;
    }

    public static class TopicRec {
        public long id;
        public String name;
        public final List<PhotoRec> photos = new ArrayList<PhotoRec>();
    }

    public static class BannerRec {
        public long stickerId;
        public String image, link;
    }

    public static class FileRec {
        public final byte[] data;
        public final String contentType;
        FileRec(byte[] data, String contentType) { this.data = data; this.contentType = contentType; }
    }

    public final Map<Long, UserRec> users = new LinkedHashMap<Long, UserRec>();
    public final Map<Long, StickerRec> stickers = new LinkedHashMap<Long, StickerRec>();
    public final Map<Long, CollageRec> collages = new LinkedHashMap<Long, CollageRec>();
    public final Map<Long, CollectionRec> collections = new LinkedHashMap<Long, CollectionRec>();
    public final Map<Long, CommentRec> comments = new LinkedHashMap<Long, CommentRec>();
    public final List<ActivityRec> activities = new ArrayList<ActivityRec>();
    public final Map<Long, KeywordRec> keywords = new LinkedHashMap<Long, KeywordRec>();
    public final Map<Long, TopicRec> topics = new LinkedHashMap<Long, TopicRec>();
    public final List<BannerRec> banners = new ArrayList<BannerRec>();
    public final List<StickerRec> webImages = new ArrayList<StickerRec>();
    /** Stored files by path ("/seed/x.png", "/<bucket>/<key>"). */
    public final Map<String, FileRec> files = new LinkedHashMap<String, FileRec>();
    /** The ad_settings frequency sent with every list (0 = no ads). */
    public int adFrequency = 5;
    public String defaultAvatarUrl;
    /** Signs the S3-style upload policies. */
    final String s3Secret = UUID.randomUUID().toString();
    final String s3AccessKey = "STUBACCESSKEY";

    private long nextId = 1, lastTime;

    synchronized long newId() { return nextId++; }

    /** Strictly increasing millisecond timestamps, so from_time paging never skips or repeats. */
    synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    static String iso(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    public synchronized UserRec userByToken(String token) {
        for (UserRec u : users.values()) if (token != null && token.equals(u.token)) return u;
        return null;
    }

    public synchronized UserRec userByLogin(String login) {
        for (UserRec u : users.values())
            if (login != null && (login.equalsIgnoreCase(u.username) || login.equalsIgnoreCase(u.email))) return u;
        return null;
    }

    public synchronized UserRec addUser(String username, String email, String password, String facebookToken) {
        UserRec u = new UserRec();
        u.id = newId();
        u.username = username;
        u.email = email;
        u.password = password;
        u.facebookToken = facebookToken;
        // No Facebook here: the token the sign-in stand-in hands out is the user's Facebook identity.
        u.fbuid = facebookToken;
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.avatarUrl = defaultAvatarUrl;
        users.put(u.id, u);
        return u;
    }

    synchronized ActivityRec addActivity(long userId, String key, String trackableType, long trackableId, long recipientId) {
        ActivityRec a = new ActivityRec();
        a.id = newId();
        a.timestamp = now();
        a.userId = userId;
        a.key = key;
        a.trackableType = trackableType;
        a.trackableId = trackableId;
        a.recipientId = recipientId;
        activities.add(a);
        return a;
    }

    synchronized void removeActivities(String key, long userId, long trackableId) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityRec a = activities.get(i);
            if (a.key.equals(key) && a.userId == userId && a.trackableId == trackableId) activities.remove(i);
        }
    }

    /** Whether the sticker's name contains every word of the term. */
    public static boolean matches(StickerRec s, String term) {
        String name = " " + s.name.toLowerCase(Locale.US) + " ";
        for (String w : term.toLowerCase(Locale.US).trim().split("\\s+"))
            if (!name.contains(w)) return false;
        return true;
    }

    public synchronized List<StickerRec> search(String term) {
        List<StickerRec> found = new ArrayList<StickerRec>();
        if (term == null || term.trim().length() == 0) return found;
        for (StickerRec s : stickers.values()) if (matches(s, term)) found.add(s);
        return found;
    }
}
