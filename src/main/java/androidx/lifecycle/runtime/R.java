package androidx.lifecycle.runtime;

/*
 * Class for storing references to resources provided by <this package>.
 */
public final class R {
  private R() {}

  public static final class id {
    public static int view_tree_lifecycle_owner = 0x7f0904e3;

    private id() {}
  }
}
