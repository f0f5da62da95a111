// Stand-in for the controlP5 library: holds the controls, draws them after the sketch's draw()
// and turns a mouse press on one into a call of the sketch's controlEvent(ControlEvent).
package controlP5;

import java.util.ArrayList;
import processing.core.PApplet;
import processing.event.MouseEvent;

public class ControlP5 {
  PApplet applet;
  ArrayList<Controller> controls = new ArrayList<Controller>();

  public ControlP5(PApplet applet) {
    this.applet = applet;
    applet.registerMethod("draw", this);
    applet.registerMethod("mouseEvent", this);
  }

  <C extends Controller> C add(C c) { controls.add(c); return c; }

  public Button addButton(String name, float value, int x, int y, int w, int h) {
    return add(new Button(name, value, x, y, w, h));
  }
  public Bang addBang(String name, int x, int y, int w, int h) { return add(new Bang(name, x, y, w, h)); }
  public ListBox addListBox(String name, int x, int y, int w, int h) { return add(new ListBox(name, x, y, w, h)); }
  public Textlabel addTextlabel(String name, String text, int x, int y) {
    return add(new Textlabel(name, text, x, y));
  }

  public void draw() {
    applet.pushStyle();
    applet.rectMode(PApplet.CORNER);
    applet.noStroke();
    for (Controller c : controls) c.draw(applet);
    applet.popStyle();
  }

  public void mouseEvent(MouseEvent e) {
    if (e.getAction() != MouseEvent.PRESS) return;
    for (Controller c : controls) {
      if (!c.press(e.getX(), e.getY())) continue;
      try {
        // Only controlEvent is called here; controlP5 also calls a sketch method named after the
        // controller, which this stub never does.
        applet.getClass().getMethod("controlEvent", ControlEvent.class).invoke(applet, new ControlEvent(c));
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      return;
    }
  }
}
