/*
 * Maps int keys to objects using separate chaining. A key's bucket is the key with its sign bit
 * cleared, modulo the table length. Inserting a new key when count has reached the threshold of
 * three quarters of capacity first grows the table with rehash and then retries the insert. put
 * returns the replaced value or null, and get returns null both for an absent key and for a key
 * mapped to null; there is no removal.
 */
package unnamed;

public class IntHashMap {
   private HashEntry[] buckets;
   private int count;
   private int threshold;

   public IntHashMap(int capacity) {
      // e.g. capacity 0 becomes one bucket with threshold 0, so the first put rehashes to 3
      // buckets with threshold 2.
      capacity = Math.max(1, capacity);
      this.buckets = new HashEntry[capacity];
      this.threshold = capacity * 3 >> 2;
   }

   // Grows the table to 2n+1 buckets and relinks every entry.
   private void rehash() {
      int index = this.buckets.length;
      HashEntry[] oldBuckets = this.buckets;
      int newLength = index * 2 + 1;
      HashEntry[] newBuckets = new HashEntry[newLength];
      this.threshold = newLength * 3 >> 2;
      this.buckets = newBuckets;

      // Walks the old buckets from last to first and prepends each entry to its new chain, so the
      // order within a chain can reverse.
      while(true) {
         int current = index - 1;
         if (index <= 0) {
            return;
         }

         HashEntry next;
         for(HashEntry entry = oldBuckets[current]; entry != null; entry = next) {
            next = entry.next;
            // Masking keeps the slot non-negative: key -1 becomes 2147483647 before the modulo.
            int slot = (entry.key & Integer.MAX_VALUE) % newLength;
            entry.next = newBuckets[slot];
            newBuckets[slot] = entry;
         }

         index = current;
      }
   }

   public Object put(int key, Object value) {
      HashEntry[] table = this.buckets;
      int slot = (key & Integer.MAX_VALUE) % table.length;

      HashEntry entry;
      for(entry = table[slot]; entry != null; entry = entry.next) {
         // The entry stores the key itself, so this is an exact key match.
         if (entry.key == key) {
            Object previous = entry.value;
            entry.value = value;
            return previous;
         }
      }

      if (this.count >= this.threshold) {
         this.rehash();
         // The retry re-reads buckets, because table still points at the old array.
         return this.put(key, value);
      } else {
         entry = new HashEntry();
         entry.key = key;
         entry.value = value;
         entry.next = table[slot];
         table[slot] = entry;
         ++this.count;
         return null;
      }
   }

   public Object get(int key) {
      HashEntry[] table = this.buckets;

      for(HashEntry entry = table[(key & Integer.MAX_VALUE) % table.length]; entry != null; entry = entry.next) {
         if (entry.key == key) {
            return entry.value;
         }
      }

      return null;
   }
}
