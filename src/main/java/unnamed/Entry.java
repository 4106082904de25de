/*
 * Node of a chained hash bucket: an int key, its value and the next link.
 */
package unnamed;

class Entry {
   int key;
   Object value;
   Entry next;

   Entry() {
      super();
   }
}
