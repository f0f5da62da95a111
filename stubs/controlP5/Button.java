// Stand-in for the controlP5 library: a push button.
package controlP5;

public class Button extends Controller {
  Button(String name, float value, int x, int y, int w, int h) { super(name, value, x, y, w, h); }
}
