// Stand-in for the controlP5 library: what a click on a control hands to the sketch.
package controlP5;

public class ControlEvent {
  Controller source;

  ControlEvent(Controller source) { this.source = source; }

  public boolean isGroup() { return source instanceof ListBox; }
  public Controller group() { return source; }
  public Controller controller() { return source; }
}
