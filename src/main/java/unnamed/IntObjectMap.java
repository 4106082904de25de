/*
 * Hash map from int keys to objects, with chained Entry buckets. put replaces the value of a
 * matching key and returns the old one, or else prepends a new entry and returns null. get walks a
 * single chain and returns null when no key matches.
 */
package unnamed;

public class IntObjectMap {
   private int count;
   private Entry[] buckets;
   private int threshold;

   public IntObjectMap(int capacity) {
      super();
      // At least one bucket keeps the modulo defined. The threshold is three quarters of the size,
      // so 8 buckets give 6.
      int size = Math.max(1, capacity);
      this.buckets = new Entry[size];
      this.threshold = size * 3 >> 2;
   }

   private void rehash() {
      int oldLength = this.buckets.length;
      Entry[] oldBuckets = this.buckets;
      // Growth goes to 2n+1 buckets: 8 become 17, with a threshold of 12.
      int newLength = oldLength * 2 + 1;
      Entry[] newBuckets = new Entry[newLength];
      this.threshold = newLength * 3 >> 2;
      this.buckets = newBuckets;

      int bucket;
      while(oldLength-- > 0) {
         Entry next;
         for(Entry entry = oldBuckets[oldLength]; entry != null; entry = next) {
            next = entry.next;
            // Masking the sign bit keeps indices non-negative, so key -1 maps to MAX_VALUE %
            // newLength.
            bucket = (entry.key & Integer.MAX_VALUE) % newLength;
            entry.next = newBuckets[bucket];
            newBuckets[bucket] = entry;
         }
      }

   }

   public Object put(int key, Object value) {
      Entry[] table = this.buckets;
      int bucket = (Integer.MAX_VALUE & key) % table.length;

      Entry entry;
      Object previous;
      for(entry = table[bucket]; entry != null; entry = entry.next) {
         if(entry.key == key) {
            previous = entry.value;
            entry.value = value;
            return previous;
         }
      }

      // The size is checked before inserting. The retry hashes against the enlarged table, because
      // bucket was computed for the old one.
      if(this.count >= this.threshold) {
         this.rehash();
         previous = this.put(key, value);
      } else {
         entry = new Entry();
         entry.key = key;
         entry.value = value;
         entry.next = table[bucket];
         table[bucket] = entry;
         ++this.count;
         previous = null;
      }

      return previous;
   }

   public Object get(int key) {
      Entry[] table = this.buckets;
      Object result;
      for(Entry entry = table[(Integer.MAX_VALUE & key) % table.length]; entry != null; entry = entry.next) {
         if(entry.key == key) {
            result = entry.value;
            return result;
         }
      }

      result = null;
      return result;
   }
}
