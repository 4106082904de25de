package unnamed;

/**
 * Chain node of an IntHashMap bucket; key holds the full int key.
 */
class HashEntry {
   int key;
   Object value;
   HashEntry next;
}
