package unnamed;

/**
 * Chain node whose hash field holds the full int key.
 */
class HashEntry {
   int hash;
   Object value;
   HashEntry next;
}
