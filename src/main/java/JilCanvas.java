/*
 * Abstract canvas type built on the Nokia full-screen canvas, adding no members.
 */
import com.nokia.mid.ui.FullCanvas;

public abstract class JilCanvas extends FullCanvas {
}
