package unnamed;

/**
 * Plain holder of per-item fields filled elsewhere.
 */
public class Attributes {
  short typeCode;
  short rowCount;
  short colCount;
  boolean visible;
  byte layer;
}
