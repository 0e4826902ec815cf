package ice.pilots.html4;

import java.awt.Component;
import java.awt.Container;

/**
 * ComponentFactory supplies platform specific methods for creating
 * Components for various DElements.
 */
public interface ComponentFactory {
  /**
   * Return the media this factory is made for
   */
  public String getMedia();

  /**
   * Called to create a DocView
   */
  public abstract Component createDocView( ThePilot pilot, CSSLayout layout, int scrolling );

  /**
   * Called to generate ObjectPainters used to draw form controls like INPUT, TEXTAREA, etc
   */
  public abstract ObjectPainter createFormControl( DElement tag );

  /**
   * Create a Container to be placed into an HTML page for an embedded object.
   */
  public abstract Container createEmbeddedContainer( EmbeddedObject eo, Component manager );

  /**
   * Dispose this ComponentFactory
   */
  public void dispose();

}
