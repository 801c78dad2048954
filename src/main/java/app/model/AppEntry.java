package app.model;

/**
 * The app a permission dialog names, carried to the dialog's button handler.
 */
public final class AppEntry {
  public String label;
}
