/*
 * Keeps up to capacity RecordItem objects in an array ordered by reaches(), loading them from a
 * record store when constructed with a name and writing them back on request. insert finds the
 * first slot whose item the new one reaches and shifts the later items down, dropping the last one
 * when full. factory.newInstance supplies empty items that read themselves from each stored
 * record. needsRewrite records whether the stored records can be updated in place.
 */
package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import main.RecordItem;

/**
 * A fixed capacity list of records loaded from and saved to a record store, best first.
 */
public final class RecordList {
    private int capacity;
    public int count = 0;
    public RecordItem[] items;
    public RecordItem factory;
    private boolean needsRewrite = false;

    public RecordList(RecordItem factory, int capacity, String storeName) {
        this(factory, capacity);
        loadFromStore(storeName);
    }

    public RecordList(RecordItem factory, int capacity) {
        this.factory = factory;
        this.capacity = capacity;
        items = new RecordItem[capacity];
    }

    /**
     * Returns the first index whose item the argument reaches, or count if there is none; it
     * returns -1 only when the list is full and nothing is reached.
     */
    public final int indexOf(RecordItem item) {
        int idx;
        for (idx = 0; idx < count && !item.reaches(items[idx]); idx++)
            ;
        if (idx < capacity)
            return idx;
        return -1;
    }

    /**
     * With capacity 3 holding A, B, C and a new X that reaches B, the loop leaves A, X, B and
     * carries C, which is dropped because the list is full; the result is 1. When there is room,
     * the carried item goes to slot count.
     */
    public final int insert(RecordItem item) {
        int idx;
        if ((idx = indexOf(item)) == -1)
            return -1;
        for (int i = idx; i < count; i++) {
            RecordItem rec = items[i];
            items[i] = item;
            item = rec;
        }
        if (count < capacity) {
            items[count] = item;
            count++;
        }
        return idx;
    }

    public final void clear() {
        count = 0;
    }

    /**
     * Records are rewritten in place by id 1 + i unless a rewrite is due, overwrite is set or the
     * store holds fewer records, when they are appended instead. Store errors are dropped.
     */
    public final void saveToStore(String storeName, boolean overwrite) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < count; i++) {
                // Resetting the shared buffer makes each record hold only item i's bytes.
                baos.reset();
                items[i].write(dos);
                byte[] data = baos.toByteArray();
                if (!needsRewrite && !overwrite && i < store.getNumRecords()) {
                    // setRecord(1 + i) relies on record ids running from 1 without gaps.
                    store.setRecord(1 + i, data, 0, data.length);
                } else
                    store.addRecord(data, 0, data.length);
            }
            needsRewrite = false;
        } catch (RecordStoreException e) {

        }
        // Closing has its own try so it still runs after a failed write.
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Records come in the enumeration's unspecified order and insert sorts them; records beyond
     * capacity are dropped. A record that fails to read, a store error, or an empty result sets
     * needsRewrite, so the next save appends instead of overwriting by id.
     */
    public final void loadFromStore(String storeName) {
        clear();
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                ByteArrayInputStream bais = new ByteArrayInputStream(
                        enumeration.nextRecord());
                DataInputStream dis = new DataInputStream(bais);
                RecordItem rec = factory.newInstance();
                try {
                    rec.read(dis);
                    insert(rec);
                } catch (Exception e) {
                    needsRewrite = true;
                }
            }
        } catch (RecordStoreException e) {
            needsRewrite = true;
        }
        if (count <= 0)
            needsRewrite = true;
        try {
            if (enumeration != null)
                enumeration.destroy();
            if (store != null)
                store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }
}
