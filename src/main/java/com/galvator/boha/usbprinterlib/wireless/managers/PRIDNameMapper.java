/*
 * Keeps a persistent mapping between service names and numeric printer ids, stored as JSON strings
 * in SharedPreferences. loadItems reads the saved set into memory, generateId returns the id a
 * name already holds or allocates the first free one, and updateId refreshes an entry's timestamp.
 * save writes back only entries whose timestamp falls within the last 30 days. One instance per
 * process is shared through getInstance.
 */
package com.galvator.boha.usbprinterlib.wireless.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRNx;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class PRIDNameMapper {
    static final String PREFS = "NameMapper.Prefs";
    /**
     * Created on the first getInstance call with that call's context; contexts passed later are
     * ignored.
     */
    private static PRIDNameMapper singleton = null;
    private static Object lock = new Object();

    /**
     * Ids are handed out as 0x10, 0x18, 0x20 and so on, each a step of 8 from the start.
     */
    private final static int idGenInitVal = 0x10;
    private final static int idGenStep = 8;

    final Context cx;
    /**
     * Keyed by id; names are also kept unique, which loadItems enforces when reading.
     */
    final HashMap<Integer, Item> allItems;
    private static int debugLevel = 0;

    private final SharedPreferences prefs ;


    private PRIDNameMapper(Context context) {
        allItems = new HashMap<>();
        cx = context;
        prefs =  context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static PRIDNameMapper getInstance(Context context) {
        synchronized (lock) {
            if (singleton == null) {
                singleton = new PRIDNameMapper(context);
            }
            return singleton;
        }
    }

    public void save() {

        Set<String> set = new HashSet<>();
        // 30 days is 2,592,000,000 ms; an item whose timestamp is at or before this cutoff is not
        // written, so it is gone after the next load.
        long backTm = System.currentTimeMillis() - (1000L*60*60*24*30) ; // only the last 30 days are kept

        for(Item item : allItems.values()){
            if (backTm <item.timestamp)
                set.add(item.toJson());
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null){
            log("error: cannot save items");
            return;
        }
        editor.putStringSet("items", set);
        editor.apply();

        // Reading back right after apply shows the in-memory copy, which apply updates at once
        // while the disk write runs asynchronously.
        Set<String> s2 = prefs.getStringSet("items", null);

        log("check: " + s2.size() + " items saved");

    }

    public void updateId(int id) {
        Item item = this.getItem(id);
        if (item == null){
            log("updateId: error, item not found #" + id);
            return;
        }
        // Refreshing the timestamp keeps this id past the 30-day cutoff at the next save.
        item.update();
        log("updId: #" + item.id + "> " + item.name);
    }

    public int generateId(String name) {
        // trying to find item with such name
        synchronized (this)
        {
            // A known name keeps its id, which is what gives a printer the same id each run.
            Item it = getItem(name);
            if (it != null) {
                log("genId: #" + it.id + "> " + it.name);
                return it.id;
            }
            // trying to find any empty place
            Set<Integer> allIds = this.allItems.keySet();
            // Example: with 0x10 and 0x18 taken, the scan tries both and returns 0x20; gaps left
            // by expired items are filled first.
            int id = idGenInitVal;
            while (allIds.contains(id))
                id += idGenStep;

            Item newItem = new Item(id, name);
            this.allItems.put(id, newItem);

            log("genId: #" + newItem.id + "> " + newItem.name);
            return id;
        }
    }

    private Item getItem(int id) {
        return this.allItems.get(id);
    }

    private Item getItem(String itName) {
        if (itName == null)
            return null;
        for (Item item : this.allItems.values()) {
            if (itName.contentEquals(item.name)) {
                return item;
            }
        }
        return null;
    }

    public void loadItems() {
        Set<String> set = prefs.getStringSet("items", null);
        // With nothing saved, any items already in memory are left as they are.
        if (set == null){
            log("loadItems: no items loaded");
            return;
        }
        // Clearing makes the saved set replace what was in memory rather than merge with it.
        allItems.clear();
        for(String js : set){
            Item item = Item.fromJson(js);
            if (item == null){
                log("error: cannot init Item from js: " + js);
                continue;
            }
            // check for duplicate
            Item oldItem = getItem(item.name);
            if (oldItem != null){
                log("fix dbl item: " + oldItem.id + ":" + item.id + ": > " + item.name);
                // When two saved entries share a name, the lower id wins: 0x18 then 0x10 for one
                // name keeps 0x10, and 0x10 then 0x18 skips the 0x18 entry.
                if (oldItem.id <= item.id)
                    continue;
                allItems.remove(oldItem.id);
            }
            if ((item.id & PRNx.MASK) != item.id){ // ids with sub-address bits are replaced by a newly generated one
                // generateId finds no item with this name, since duplicates were removed above, so
                // it allocates a free slot and stores a new item, which the next line replaces
                // with an equal one stamped now.
                int id = generateId(item.name);
                Item fixItem = new Item(id, item.name);
                allItems.put(fixItem.id, fixItem);
            }
            else
                allItems.put(item.id, item);
        }
        // The full table is dumped only when debugging is on.
        if (debugLevel > 0) {
            StringBuilder sb = new StringBuilder("loadItems:[" + allItems.size() + "]\n");
            for (Item item : allItems.values()) {
                sb.append(String.format("\t%04x:'%s'\n", item.id, item.name));
            }
            Log.d("PRIDNameMapper", sb.toString());
        }
    }
    private static void log(String s){
        if (debugLevel > 0){
            Log.d("PRIDNameMapper", s);
        }
    }
    private static class Item {
        final int id;
        final String name;
        /**
         * Time of creation or last update in milliseconds; save compares it with the 30-day
         * cutoff.
         */
        long timestamp;

        void update() {
            this.timestamp = System.currentTimeMillis();
        }

        Item(int id, String name) {
            this.id = id;
            this.name = name;
            this.timestamp = System.currentTimeMillis();
        }

        Item(int id, String name, long timestamp) {
            this.id = id;
            this.name = name;
            this.timestamp = timestamp;
        }

        /**
         * All three keys must be present and well typed; a missing or bad value gives null, which
         * loadItems skips.
         */
        public static Item fromJson(String js) {
            if (js == null) {
                log("cannot init Item from null json");
                return null;
            }

            try {
                JSONObject jsonObject = new JSONObject(js);

                int id = jsonObject.getInt("id");
                String name = jsonObject.getString("name");
                long timestamp = jsonObject.getLong("timestamp");
                return new Item(id, name, timestamp);
            } catch (Exception x) {
                log("cannot init Item from json: '" + js + "'");
                x.printStackTrace();
                return null;
            }
        }
        /**
         * On a JSON failure null is returned instead of a string.
         */
        public String toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", id);
                json.put("name", name);
                json.put("timestamp", timestamp);
                return json.toString();
            }
            catch(Exception x){
                return  null;
            }

        }
    }

}
