package config;

/**
 * The app's settings and its way to the generated R class's resource ids by name.
 */
public class AppConfig {
  public String packageName;
  public boolean debuggable;

  /**
   * Answers the id of a resource, or the index of a styleable attribute, from the app's R class.
   *
   * @throws IllegalArgumentException when R has no such type or name
   */
  public int getResourceId(String type, String name) {
    // A field that is not an Integer fails the cast with a ClassCastException.
    return (Integer) rField(type, name);
  }

  /**
   * Answers the attributes of the Typefaced styleable.
   */
  public int[] getStyleables() {
    return (int[]) rField("styleable", "Typefaced");
  }

  private Object rField(String type, String name) {
    try {
      // Nested R classes are named with a $, so type "string" reads <packageName>.R$string. The
      // fields are static, hence get(null).
      return Class.forName(packageName + ".R$" + type).getField(name).get(null);
    } catch (ReflectiveOperationException ex) {
      throw new IllegalArgumentException("No resource " + type + "/" + name, ex);
    }
  }
}
