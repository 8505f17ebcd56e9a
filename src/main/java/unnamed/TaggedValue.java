/*
 * Pairs any object with a byte tag; the constructor always sets both fields.
 */
package unnamed;

public final class TaggedValue
{
  public byte type = 3;
  public Object value = null;

  public TaggedValue(byte type, Object value)
  {
    this.type = type;
    this.value = value;
  }
}
