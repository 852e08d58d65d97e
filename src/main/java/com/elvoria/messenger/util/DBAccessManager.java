/*
 * Caches users, dialogs, messages and image blobs for the messenger in a local SQLite database.
 * The constructor opens a writable database through the inner SQLiteHelper, whose onCreate builds
 * the four tables the first time the file is created, and destoy closes it, after which no other
 * method may be used. Refresh methods first query for the existing primary keys, then update the
 * rows that match and insert the rest, using the private getCVfor builders to map ApiUser and
 * ApiMessage fields to columns. Dialog rows are keyed by the string MD5.getMD5 returns for the
 * chat id, or for the uid when the chat id is 0. Most public methods are synchronized on the
 * instance, so their read-then-write steps do not interleave; destoy and the two image cache
 * methods are not.
 */
package com.elvoria.messenger.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.elvoria.messenger.api.controllers.ControllerUser;
import com.elvoria.messenger.api.entity.ApiAttachment;
import com.elvoria.messenger.api.entity.ApiMessage;
import com.elvoria.messenger.api.entity.ApiUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p/>
 * Manages all operations with SQLiteDatabase instance
 * Each of methods may be called only if database was successfully opened
 */
public class DBAccessManager
{
    /**
     * These names are joined into the SQL of most queries and of SQLiteHelper.onCreate, but
     * getFriendsNumber, writeImageToCache and readImageFromCache spell "users" and "images_cache"
     * literally, so a rename must also change those strings.
     */
    public static final String DIALOGS_TABLE = "dialogs";
    public static final String MESSAGES_TABLE = "messages";
    public static final String USERS_TABLE = "users";
    public static final String CONTACTS_TABLE = "phone_contacts";
    /**
     * DB_NAME and DB_VERSION are passed to SQLiteHelper; SQLiteOpenHelper compares the version
     * with the one stored in the file when the database is opened.
     */
    public static final String DB_NAME = "vk_messenger";
    public static final String IMAGES_TABLE = "images_cache";
    public static final int DB_VERSION = 1;

    private Context context;
    private SQLiteDatabase sqLiteDatabase;
    private SQLiteHelper sqLiteHelper;

    /**
     * getWritableDatabase opens or creates the file and runs SQLiteHelper.onCreate on first
     * creation before it returns, so every table exists once construction finishes; it throws
     * SQLiteException if the database cannot be opened for writing.
     */
    public DBAccessManager(Context context)
    {
        this.context = context;
        sqLiteHelper = new SQLiteHelper(this.context, DB_NAME, null, DB_VERSION);
        sqLiteDatabase = sqLiteHelper.getWritableDatabase();
    }

    /**
     * Closes the database and then the helper; every other method works through sqLiteDatabase, so
     * none of them may be called afterwards.
     */
    public void destoy()
    {
        sqLiteDatabase.close();
        sqLiteHelper.close();
    }

   private void open()
   {
   }

   private void close()
   {
   }

    /**
     * Update user info in DB if he is already there, else insert info about him as a new record
     *
     * @param user class, which contains information about user, see all fields in {@link ApiUser}
     */
    public synchronized void refreshUser(ApiUser user)
    {
        if(user != null)
        {
            Cursor cursor;
            // Since uid is the primary key this lookup returns 0 or 1 rows, and its count only
            // decides between update and insert.
            cursor = sqLiteDatabase.query(USERS_TABLE, new String[]{"uid"}, "uid=?", new String[]{String.valueOf(user.getUid())}, null, null, null);
            cursor.moveToFirst();
            // Unlike getCVforFriend, is_friend is not written here, so an update keeps the stored
            // flag and an insert leaves it NULL, which keeps the user out of
            // getAllFriendsFromCache and getFriendsNumber.
            ContentValues contentValues = new ContentValues();
            contentValues.put("uid", user.getUid());
            contentValues.put("first_name", user.getFirstName());
            contentValues.put("last_name", user.getLastName());
            contentValues.put("photo", user.getPhoto());
            contentValues.put("photo_medium", user.getPhotoMedium());
            contentValues.put("photo_big", user.getPhotoBig());
            if(cursor.getCount() > 0)//if user is already in DB
            {
                sqLiteDatabase.update(USERS_TABLE, contentValues, "uid=?", new String[]{String.valueOf(user.getUid())});
            }
            else
            {
                sqLiteDatabase.insert(USERS_TABLE, null, contentValues);
            }
            if(cursor != null && (!cursor.isClosed()))
            {
                cursor.close();
            }
        }
    }

    /**
     * Update friends info in DB.
     * If ApiUser unit is in DB, but is not friend, we will be updated it, insert there and make unit "is_friend" = 1
     *
     * @param friends array of friends, each element contains user information, see all fields in {@link ApiUser}
     */
    public synchronized void refreshFriends(ApiUser[] friends)
    {
        if(friends != null && friends.length > 0)
        {
            // Keying by uid lets each row found in the table be removed from the map so that only
            // the leftovers are inserted; duplicate uids in the array collapse to the last one.
            Map<Integer, ApiUser> friendsToUpdate = new HashMap<Integer, ApiUser>();
            String[] uidfriendsToUpdate = new String[friends.length];
            int i;
            for(i = 0; i < friends.length; i++)
            {
                friendsToUpdate.put(friends[i].getUid(), friends[i]);
                uidfriendsToUpdate[i] = String.valueOf(friends[i].getUid());
            }
            // One query with a placeholder per friend finds which of them already have a row; for
            // three friends the clause is "uid IN (?,?,?)" bound to their three uids.
            Cursor cursor = sqLiteDatabase.query(USERS_TABLE, new String[]{"uid"}, "uid IN " + generateINStatement(friends.length), uidfriendsToUpdate, null, null, null);
            cursor.moveToFirst();
            if(cursor.getCount() > 0)
            {
                ApiUser au;
                for(i = 0; i < cursor.getCount(); i++)
                {
                    // The uid read from the row is boxed to Integer to find the matching friend,
                    // whose row is then rewritten with is_friend=1 and whose entry leaves the map.
                    au = friendsToUpdate.get(cursor.getInt(0));
                    sqLiteDatabase.update(USERS_TABLE, getCVforFriend(au), "uid=?", new String[]{String.valueOf(au.getUid())});
                    friendsToUpdate.remove(cursor.getInt(0));
                    cursor.moveToNext();
                }
            }
            // Entries still in the map had no row in the table, so they are inserted as friends.
            for(ApiUser friend : friendsToUpdate.values())
            {
                sqLiteDatabase.insert(USERS_TABLE, null, getCVforFriend(friend));
            }
            if(cursor != null && (!cursor.isClosed()))
            {
                cursor.close();
            }
        }
    }


    /**
     * Reload info about all friends and synchronize them with user's friend list
     *
     * @param friendsUid array contains uid of all user's friends from user's friend list
     */
    public synchronized void refreshFriendList(int[] friendsUid)
    {
        if(friendsUid.length > 0)
        {
            List<Integer> actualFriendsList = new ArrayList<Integer>();
            for(int i : friendsUid)
            {
                actualFriendsList.add(i);
            }
            // Turning the array into a set drops duplicate uids before the comparison.
            Set<Integer> actualFriends = new HashSet<Integer>(actualFriendsList);
            Set<Integer> cacheFriends = new HashSet<Integer>();

            // Reads the uids cached as friends to build the cached side of the comparison, so a
            // cached user who is not a friend yet counts as a new friend.
            Cursor cursor = sqLiteDatabase.query(USERS_TABLE, new String[]{"uid"}, "is_friend=?", new String[]{"1"}, null, null, null);
            cursor.moveToFirst();

            int i;


            // With no cached friends the comparison is skipped: cacheFriends stays empty, nothing
            // is unflagged, and every incoming uid is treated as new.
            if(cursor.getCount() > 0)
            {
                for(i = 0; i < cursor.getCount(); i++)
                {
                    cacheFriends.add(cursor.getInt(0));
                    cursor.moveToNext();
                }
                Set<Integer> intersection = new HashSet<Integer>(cacheFriends);
                intersection.retainAll(actualFriends);
                // After this, actualFriends holds uids missing from the cached friends and
                // cacheFriends holds cached friends absent from the new list. Example: list {1,2,3}
                // against cached friends {2,3,4} leaves {1} and {4}.
                actualFriends.removeAll(intersection);
                cacheFriends.removeAll(intersection);
            }


            String[] notFriends = new String[cacheFriends.size()];
            String[] newFriends;


            i = 0;
            for(int j : cacheFriends)
            {
                notFriends[i] = String.valueOf(j);
                i++;
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("is_friend", 0);
            // Leftover cached friends keep their rows but get is_friend=0; in the example above
            // the clause is "uid IN (?)" bound to "4". When cacheFriends is empty
            // generateINStatement returns "()", and SQLite accepts that empty list and matches no
            // rows.
            sqLiteDatabase.update(USERS_TABLE, contentValues, "uid IN " + generateINStatement(cacheFriends.size()), notFriends);


            // Nothing is fetched when every incoming uid was already cached as a friend.
            if(actualFriends.size() > 0)
            {
                newFriends = new String[actualFriends.size()];
                i = 0;
                for(int j : actualFriends)
                {
                    newFriends[i] = String.valueOf(j);
                    i++;
                }
                // Only uids not cached as friends are fetched. The full user records are obtained
                // through ControllerUser and then written by refreshFriends with is_friend=1.
                refreshFriends(ControllerUser.getUsers(newFriends));
            }
            if(cursor != null && (!cursor.isClosed()))
            {
                cursor.close();
            }
        }
    }

    /**
     * Delete all records from users table and insert elements of "users" array
     *
     * @param users array contains {@link ApiUser} elements
     */
    public synchronized void fillUsersTable(ApiUser[] users)
    {
        // An empty array returns with the table untouched; otherwise every user row, including
        // non-friend rows written by refreshUser, is replaced and each inserted user is flagged as
        // a friend.
        if(users.length > 0)
        {
            sqLiteDatabase.delete(USERS_TABLE, null, null);
            for(ApiUser user : users)
            {
                sqLiteDatabase.insert(USERS_TABLE, null, getCVforFriend(user));
            }
        }
    }

    /**
     * Refresh or insert dialog among others dialogs already being in dialogs table
     * @param dialog fully filled instance of {@link ApiMessage} class, contains info about last message in it
     */
    public synchronized void refreshDialog(ApiMessage dialog)
    {
        if(dialog != null)
        {
            // The lookup uses the dialog key, so each chat or private conversation has one row,
            // and a newer last message overwrites that row, mid included.
            Cursor cursor = sqLiteDatabase.query(DIALOGS_TABLE, new String[]{"key"}, "key=?",
                    new String[]{getKeyOfDialog(dialog.getUid(), dialog.getChatId())}, null, null, null);
            cursor.moveToFirst();
            if(cursor.getCount() > 0)
            {
                sqLiteDatabase.update(DIALOGS_TABLE, getCVforDialog(dialog), "key=?",
                        new String[]{getKeyOfDialog(dialog.getUid(), dialog.getChatId())});
                Log.d("vkm1", "Already in db");
            }
            else
            {
                sqLiteDatabase.insert(DIALOGS_TABLE, null, getCVforDialog(dialog));
                Log.d("vkm1", "New in db");
            }
            if(cursor != null && (!cursor.isClosed()))
            {
                cursor.close();
            }
        }
    }

    /**
     * Refresh or insert message into messages table
     * @param message fully filled instance of {@link ApiMessage} class
     */
    public synchronized void refreshMessage(ApiMessage message)
    {
        // Messages are matched by mid, the primary key of the messages table, so the lookup
        // returns 0 or 1 rows.
        if(message != null)
        {
            Cursor cursor = sqLiteDatabase.query(MESSAGES_TABLE, new String[]{"mid"}, "mid=?", new String[]{String.valueOf(message.getMid())}, null, null, null);
            cursor.moveToFirst();
            if(cursor.getCount() > 0)
            {
                sqLiteDatabase.update(MESSAGES_TABLE, getCVforMessage(message), "mid=?", new String[]{String.valueOf(message.getMid())});
            }
            else
            {
                sqLiteDatabase.insert(MESSAGES_TABLE, null, getCVforMessage(message));
            }
            if(cursor != null && (!cursor.isClosed()))
            {
                cursor.close();
            }
        }
    }

    /**
     * Refresh current state of dialogs table (update existing dialogs, mark not existing anymore dialogs as deleted, insert new dialogs)
     * @param dialogs List of last messages in every dialog and chat
     */
    public synchronized void refreshDialogsTable(List<ApiMessage> dialogs)
    {
        // An empty list returns before any change, so an empty result never flags the cached
        // dialogs as deleted.
        if(dialogs.size() > 0)
        {
            // Messages sharing a key, from the same chat or the same uid outside chats, collapse
            // to the last one in the list.
            Map<String, ApiMessage> actualDialogsMap = new HashMap<String, ApiMessage>();
            for(ApiMessage i : dialogs)
            {
                actualDialogsMap.put(getKeyOfDialog(i.getUid(), i.getChatId()), i);
            }

            // Every cached dialog is read, with its mid in column 1, so the ones absent from the
            // incoming list are found below.
            Cursor cursor = sqLiteDatabase.query(DIALOGS_TABLE, new String[]{"key", "mid"}, null, null, null, null, null);
            cursor.moveToFirst();



            // When the dialogs table is empty the comparison is skipped and every incoming dialog
            // is inserted below.
            if(cursor.getCount() > 0)
            {
                // The mid from column 1 is stored with each key, but only the keys are read
                // afterwards.
                Map<String, Integer> cacheDialogsMap = new HashMap<String, Integer>();

                Set<String> intersection = new HashSet<String>();
                for(int i = 0; i < cursor.getCount(); i++)
                {
                    cacheDialogsMap.put(cursor.getString(0), cursor.getInt(1));
                    intersection.add(cursor.getString(0));
                    cursor.moveToNext();
                }
                //update all intersected element
                intersection.retainAll(actualDialogsMap.keySet());

                for(String i : intersection)
                {
                    // getCVforDialog writes is_deleted=0, so a dialog flagged earlier that appears
                    // again becomes visible to getAllDialogsFromCache.
                    sqLiteDatabase.update(DIALOGS_TABLE, getCVforDialog(actualDialogsMap.get(i)), "key=?", new String[]{i});
                }

                //mark remaining cached records as deleted (they do not exist anymore)
                actualDialogsMap.keySet().removeAll(intersection);
                // After both removals the incoming map holds only uncached keys and the cached map
                // only keys missing from the list; for incoming keys {A,B} and cached keys {B,C},
                // B was updated, C is flagged below and A is inserted.
                cacheDialogsMap.keySet().removeAll(intersection);
                if(cacheDialogsMap.size() > 0)
                {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("is_deleted", 1);
                    String[] deleteDialogs = new String[cacheDialogsMap.size()];
                    int cnt = 0;
                    for(String j : cacheDialogsMap.keySet())
                    {
                        deleteDialogs[cnt] = j;
                        cnt++;
                    }
                    // Flagged rows stay in the table and are filtered out by the is_deleted=0
                    // condition of the readers.
                    sqLiteDatabase.update(DIALOGS_TABLE, contentValues, "key IN " + generateINStatement(cacheDialogsMap.size()), deleteDialogs);
                }
            }

            //insert remainder new elements in dialogsMap
            for(ApiMessage message : actualDialogsMap.values())
            {
                // Each remaining incoming dialog gets a new row with is_deleted=0.
                sqLiteDatabase.insert(DIALOGS_TABLE, null, getCVforDialog(message));
            }
            if(cursor != null && (!cursor.isClosed()))
            {
                cursor.close();
            }

        }
    }

    /**
     * Delete all fields in dialogs table and insert them again
     * @param dialogs List which contains last message in every dialog
     */
    public synchronized void fillDialogsTable(List<ApiMessage> dialogs)
    {
        if(dialogs.size() > 0)
        {
            // An empty list keeps the table; otherwise every row, flagged ones included, is
            // removed before the list is inserted.
            sqLiteDatabase.delete(DIALOGS_TABLE, null, null);
            for(ApiMessage dialog : dialogs)
            {
                sqLiteDatabase.insert(DIALOGS_TABLE, null, getCVforDialog(dialog));
            }
        }
    }

    /**
     * Retrieve list of friends from users table (where field is_friend=1)
     *
     * @return list of user which are friend and are in caches
     */
    public synchronized List<ApiUser> getAllFriendsFromCache()
    {
        // Column indexes 0 to 6 are passed to the ApiUser constructor in this order, so changing
        // the column list means changing that call too.
        Cursor cursor = sqLiteDatabase.query(USERS_TABLE, new String[]{"uid", "first_name", "last_name", "photo", "photo_medium",
                "photo_big", "is_friend"}, "is_friend=?", new String[]{"1"}, null, null, null);
        cursor.moveToFirst();
        List<ApiUser> friendsCache = new ArrayList<ApiUser>();

        int i;
        for(i = 0; i < cursor.getCount(); i++)
        {
            friendsCache.add(new ApiUser(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6)));
            cursor.moveToNext();
        }
        if(cursor != null && (!cursor.isClosed()))
        {
            cursor.close();
        }
        return friendsCache;
    }

    /**
     * @return list of messages in dialogs table which are not deleted
     */
    public synchronized List<ApiMessage> getAllDialogsFromCache()
    {
        // Only rows with is_deleted=0 are read, and the 16 columns are passed to the ApiMessage
        // constructor by index in this order; chat_active is a text column and is read as a
        // string.
        Cursor cursor = sqLiteDatabase.query(DIALOGS_TABLE, new String[]{"mid", "uid", "date", "read_state", "out", "title",
                "body", "attachments", "fwd_messages", "chat_id", "chat_active", "users_count", "admin_id", "real_title", "image_urls", "geo"}, "is_deleted=?", new String[]{"0"}, null, null, null);
        cursor.moveToFirst();
        List<ApiMessage> dialogsCache = new ArrayList<ApiMessage>();

        int i;
        for(i = 0; i < cursor.getCount(); i++)
        {
            dialogsCache.add(new ApiMessage(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2), cursor.getInt(3),
                    cursor.getInt(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
                    cursor.getString(8), cursor.getInt(9), cursor.getString(10), cursor.getInt(11),
                    cursor.getInt(12), cursor.getString(13), cursor.getString(14), cursor.getString(15)));
            cursor.moveToNext();
        }
        if(cursor != null && (!cursor.isClosed()))
        {
            cursor.close();
        }
        return dialogsCache;
    }

    public synchronized int getFriendsNumber()
    {
        // COUNT(*) yields exactly one row even when nobody is flagged, so getInt(0) reads 0 in
        // that case.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT COUNT(*) FROM users WHERE is_friend=?", new String[]{"1"});
        cursor.moveToFirst();
        int tmp = cursor.getInt(0);
        if(cursor != null && (!cursor.isClosed()))
        {
            cursor.close();
        }
        return tmp;
    }

    public synchronized ApiUser getUser(int uid)
    {
        // uid is the primary key, so the query returns 0 or 1 rows and the method returns null
        // when the user has no row.
        Cursor cursor = sqLiteDatabase.query(USERS_TABLE, new String[]{"uid", "first_name", "last_name", "photo", "photo_medium",
                "photo_big", "is_friend"}, "uid=?", new String[]{String.valueOf(uid)}, null, null, null);
        cursor.moveToFirst();
        ApiUser user = null;
        if(cursor.getCount() == 1)
        {
            user = new ApiUser(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6));
            if(cursor != null && (!cursor.isClosed()))
            {
                cursor.close();
            }
        }
        else
        {
            if(cursor != null && (!cursor.isClosed()))
            {
                cursor.close();
            }
        }
        return user;
    }

    public synchronized List<ApiMessage> getMessagesInDialog(int uid, int offset, int count, boolean isChat)
    {
        List<ApiMessage> list;
        // For a chat the uid argument is matched against chat_id; otherwise it must match uid with
        // chat_id=0, so only private messages are returned. Rows come newest first by mid and
        // LIMIT/OFFSET pages through them: offset 20 with count 20 gives the 21st to 40th newest.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT mid, uid, date, read_state, out, title, body, attachments, fwd_messages, " +
                "chat_id, chat_active, users_count, admin_id, geo FROM messages WHERE " + (isChat ? "chat_id" : "uid") + "=" + uid +
                (isChat ? "" : " AND chat_id=0") +" ORDER BY mid DESC LIMIT " + count + " OFFSET " +
                offset, null);
        cursor.moveToFirst();
        if(cursor.getCount() > 0)
        {
            list = new ArrayList<ApiMessage>();
            for(int i = 0; i < cursor.getCount(); i++)
            {
                // The messages table has no real_title or image_urls columns, so null is passed in
                // those two positions and geo is read from column 13.
                list.add(new ApiMessage(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2), cursor.getInt(3),
                        cursor.getInt(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
                        cursor.getString(8), cursor.getInt(9), cursor.getString(10), cursor.getInt(11),
                        cursor.getInt(12), null, null, cursor.getString(13)));
                cursor.moveToNext();
            }
            if(cursor != null && (!cursor.isClosed()))
            {
                cursor.close();
            }
        }
        else
        {
            if(cursor != null && (!cursor.isClosed()))
            {
                cursor.close();
            }
            // An empty page yields an empty list, never null.
            list = new ArrayList<ApiMessage>();
        }
        return list;
    }

    public synchronized int getLastMidInDialogsList()
    {
        // Returns the highest mid among dialogs not flagged deleted, or -1 when there are none.
        Cursor cursor = sqLiteDatabase.query(DIALOGS_TABLE, new String[]{"mid"}, "is_deleted=?", new String[]{"0"}, null, null, "mid DESC", "1");
        cursor.moveToFirst();
        int tmp;
        if(cursor.getCount() > 0)
        {
            tmp = cursor.getInt(0);
        }
        else
        {
            tmp = -1;
        }
        if(cursor != null && (!cursor.isClosed()))
        {
            cursor.close();
        }
        return tmp;
    }

    public synchronized int getLastMidInDialog(int uid, boolean isChat)
    {
        // The non-chat branch filters on uid alone, without the chat_id=0 condition of
        // getMessagesInDialog, so messages from that uid in chats also count; -1 means none
        // cached.
        Cursor cursor = sqLiteDatabase.query(MESSAGES_TABLE, new String[]{"mid"}, isChat ? "chat_id=?" : "uid=?",
                new String[]{String.valueOf(uid)}, null, null, "mid DESC", "1");
        cursor.moveToFirst();
        int tmp;
        if(cursor.getCount() > 0)
        {
            tmp = cursor.getInt(0);
        }
        else
        {
            tmp = -1;
        }
        if(cursor != null && (!cursor.isClosed()))
        {
            cursor.close();
        }
        return tmp;
    }

    /**
     * md5 is the primary key, so writing the same md5 twice makes executeInsert throw an
     * SQLException; the finally block still closes the statement before it propagates.
     */
    public void writeImageToCache(String md5, byte[] image)
    {
        String sql = "INSERT INTO images_cache (md5, image) VALUES(?,?)";
        SQLiteStatement insertStmt = sqLiteDatabase.compileStatement(sql);
        insertStmt.clearBindings();
        insertStmt.bindString(1, md5);
        insertStmt.bindBlob(2, image);
        try {
            insertStmt.executeInsert();
        } finally {
            insertStmt.close();
        }
    }


    /**
     * Returns null when no image is cached under the md5, otherwise the stored blob.
     */
    public byte[] readImageFromCache(String md5)
    {
        String sql = "SELECT image FROM images_cache WHERE md5=?";
        byte[] blob = null;
        Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[]{md5});
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            blob = cursor.getBlob(0);
            if(cursor != null && (!cursor.isClosed()))
            {
                cursor.close();
            }
        }
        else
        {
            if(cursor != null && (!cursor.isClosed()))
            {
                cursor.close();
            }
        }
        return blob;
    }

    /**
     * Builds a placeholder list like "(?,?,?)" for an SQL IN clause
     */
    private String generateINStatement(int i)
    {
        // A count of 0 gives "()", which SQLite treats as an empty list that matches nothing.
        String tmp;
        if(i == 0)
        {
            tmp = "()";
        } else
        {
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            for(int j = 0; j < i; j++)
            {
                sb.append("?,");
            }
            // Strips the trailing comma: for 3 the builder holds "(?,?,?," and ends as "(?,?,?)".
            sb.replace(sb.length() - 1, sb.length(), "");
            sb.append(")");
            tmp = sb.toString();
        }
        return tmp;
    }

    private String getKeyOfDialog(int uid, int chatId)
    {
        String key = "";
        // A nonzero chat id takes precedence, so all messages of one chat share a key whatever
        // their uid.
        if(chatId != 0)
        {
            key = MD5.getMD5(String.valueOf(chatId));
        }
        else
        {
            key = MD5.getMD5(String.valueOf(uid));
        }
        return key;
    }

    /**
     * title, real_title and image_urls are put only when non-null, so an update leaves the stored
     * values when the message lacks them; geo becomes "" when absent, and is_deleted is reset to 0
     * on every write.
     */
    private ContentValues getCVforDialog(ApiMessage message)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", getKeyOfDialog(message.getUid(), message.getChatId()));
        contentValues.put("mid", message.getMid());
        contentValues.put("uid", message.getUid());
        contentValues.put("date", message.getDate());
        contentValues.put("read_state", message.getReadState());
        contentValues.put("out", message.getOut());
        contentValues.put("body", message.getBody());
        contentValues.put("attachments", ApiAttachment.toJson(message.getAttachments()));
        contentValues.put("fwd_messages", Globals.gson.toJson(message.getFwdMessages()));
        contentValues.put("chat_id", message.getChatId());
        contentValues.put("chat_active", message.getChatActive());
        contentValues.put("users_count", message.getUsersCount());
        contentValues.put("admin_id", message.getAdminId());
        contentValues.put("is_deleted", 0);
        if(message.getTitle() != null)
        {
            contentValues.put("title", message.getTitle());
        }
        if(message.getRealTitle() != null)
        {
            contentValues.put("real_title", message.getRealTitle());
        }
        if(message.getImageUrls() != null)
        {
            contentValues.put("image_urls", message.getImageUrls());
        }
        contentValues.put("geo", message.getGeo() == null ? "" : message.getGeo().toJson());
        return contentValues;
    }

    /**
     * Unlike getCVforDialog, title is put even when null and becomes NULL in the row; the messages
     * table has no real_title or image_urls.
     */
    private ContentValues getCVforMessage(ApiMessage message)
    {
        ContentValues contentValues = new ContentValues();

        contentValues.put("mid", message.getMid());
        contentValues.put("uid", message.getUid());
        contentValues.put("date", message.getDate());
        contentValues.put("read_state", message.getReadState());
        contentValues.put("out", message.getOut());
        contentValues.put("title", message.getTitle());
        contentValues.put("body", message.getBody());
        contentValues.put("attachments", ApiAttachment.toJson(message.getAttachments()));
        contentValues.put("fwd_messages", Globals.gson.toJson(message.getFwdMessages()));
        contentValues.put("chat_id", message.getChatId());
        contentValues.put("chat_active", message.getChatActive());
        contentValues.put("users_count", message.getUsersCount());
        contentValues.put("admin_id", message.getAdminId());
        contentValues.put("is_deleted", 0);
        contentValues.put("geo", message.getGeo() == null ? "" : message.getGeo().toJson());
        return contentValues;
    }

    /**
     * Every user written through this builder is flagged is_friend=1, which is what makes it
     * appear in getAllFriendsFromCache.
     */
    private ContentValues getCVforFriend(ApiUser user)
    {
        ContentValues contentValues = new ContentValues();

        contentValues.put("uid", user.getUid());
        contentValues.put("first_name", user.getFirstName());
        contentValues.put("last_name", user.getLastName());
        contentValues.put("photo", user.getPhoto());
        contentValues.put("photo_medium", user.getPhotoMedium());
        contentValues.put("photo_big", user.getPhotoBig());
        contentValues.put("is_friend", 1);
        return contentValues;
    }

    public class SQLiteHelper extends SQLiteOpenHelper
    {
        public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }

        /**
         * SQLiteOpenHelper calls this once, when the database file is first created, so later
         * edits to these statements do not reach existing installs. The users table also has an
         * is_hint column that nothing in this class writes or reads.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            String createImagesCache = "create table " + IMAGES_TABLE + " (md5 text primary key, image  blob);";
            db.execSQL(createImagesCache);

            String createUsers = "create table " + USERS_TABLE + " (uid integer primary key, "
                    + "first_name text, last_name text, photo text, photo_medium text, photo_big text, is_friend integer, is_hint  integer);";
            db.execSQL(createUsers);

            String createDialogs = "create table " + DIALOGS_TABLE + " (key text primary key," +
                    "mid integer, uid integer, date integer, read_state integer, out integer, title text, body text, attachments text," +
                    " fwd_messages text, chat_id integer, chat_active text, users_count integer, admin_id integer, real_title text, " +
                    "image_urls text, geo text, is_deleted integer);";
            db.execSQL(createDialogs);

            String createMessages = "create table " + MESSAGES_TABLE + " (mid integer primary key," +
                    " uid integer, date integer, read_state integer, out integer, title text, body text, attachments text," +
                    " fwd_messages text, chat_id integer, chat_active text, users_count integer, admin_id integer, geo text, is_deleted integer);";
            db.execSQL(createMessages);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

        }
    }
}
