/*
 * JUnit tests that drive the equidyn applet on the AWT event thread. Each test builds the applet,
 * either through main or through a stub that serves parameters from a map. It then types into the
 * control fields, fires button actions, paints the drawing panel into an image, and checks the
 * counts and bar pixels. Every test must set f, because the @After method disposes it.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class equidynTest {
	equidyn ED;
	Frame f;

	/**
	 * invokeAndWait blocks until the task finishes; unwrapping the cause rethrows an
	 * AssertionError raised inside the task as itself, so JUnit reports it as a test failure.
	 */
	static void edt(Runnable r) throws Throwable {
		try { EventQueue.invokeAndWait(r); }
		catch (InvocationTargetException e) { throw e.getCause(); }
	}

	void applet(Map<String, String> p) {
		ED = new equidyn();
		// A parameter missing from the map gives null from Map.get, so the applet sees it as
		// absent.
		ED.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String code) { return p.get(code); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int w, int h) { }
		});
		ED.init();
		f = new Frame();
		f.add(ED);
		f.pack();
		// The size is fixed after pack so that the bar heights and columns that verifie checks are
		// known.
		ED.D.setSize(300, 200);
	}

	@After
	public void ferme() throws Throwable {
		edt(() -> f.dispose());
	}

	BufferedImage dessine() {
		BufferedImage im = new BufferedImage(ED.D.getWidth(), ED.D.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Tests paint before asserting on counts, and verifie needs the painted pixels.
		ED.D.paint(im.getGraphics());
		return im;
	}

	void appuie(Button b) {
		// dispatchEvent delivers the action to the button's listeners at once, so the next line
		// already sees its effects.
		b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
	}

	// Each bar, read from the bottom up in the middle of its column, is h*count/total of the
	// current counts, less the bottom row that the border covers.
	void verifie(BufferedImage im) {
		equidyn.dessin D = ED.D;
		Color[] c = { Color.blue, Color.green, Color.yellow, Color.red, Color.black };
		long[] n = { D.nB1, D.nV1, D.nJ1, D.nR1, D.nN };
		long total = n[0]+n[1]+n[2]+n[3]+n[4];
		int h = im.getHeight();
		for (int k=0; k<5; k++) {
			// The scan starts one row up from the bottom, skipping the border row.
			int y = h-2;
			while (y >= 0 && im.getRGB((k+1)*(im.getWidth()/6)+5, y) == c[k].getRGB()) y--;
			// With h=200 and 40 of 80 balls in a colour, the expected run is 200*40/80-1=99 rows.
			// The sample column for w=300 is 50*(k+1)+5, which is 55 for blue.
			assertEquals(c[k].toString(), Math.max((int) (h*n[k]/total)-1, 0), h-2-y);
		}
	}

	@Test
	public void demarre() throws Throwable {
		edt(() -> {
			equidyn.main(new String[0]);
			// main opens its own frame, so the test finds it among all frames by title.
			for (Frame g : Frame.getFrames()) if (g.isVisible() && g.getTitle().equals("equidyn")) f = g;
			ED = (equidyn) f.getComponent(0);
			assertTrue(f.getWindowListeners()[0] instanceof equidyn.fermer);
			assertSame(ED.C, ED.getComponent(0));
			assertSame(ED.D, ED.getComponent(1));
			String[] lus = { "40", "40", "0", "0", "0", "0.8", "0.8", "100" };
			TextField[] tf = { ED.C.tb, ED.C.tv, ED.C.tj, ED.C.tr, ED.C.tn, ED.C.tp1, ED.C.tp2, ED.C.tsimul };
			for (int i=0; i<8; i++) assertEquals(lus[i], tf[i].getText());
			dessine();
			equidyn.dessin D = ED.D;
			assertEquals(100, D.totalsimul);
			assertEquals(80, D.nB1+D.nV1+D.nJ1+D.nR1);
			assertEquals(D.nB1, D.nV1);
			assertEquals(D.nJ1, D.nR1);
		});
	}

	@Test
	public void ok() throws Throwable {
		edt(() -> {
			applet(Map.of());
			dessine();
			equidyn.controles C = ED.C;
			equidyn.dessin D = ED.D;
			// The fields include bad input: a negative count, text, and p1 above 1. The asserts
			// below expect these to fall back to 40, 0 and 0.8.
			C.tb.setText("30"); C.tv.setText("-3"); C.tj.setText("abc"); C.tr.setText("5"); C.tn.setText("2");
			C.tp1.setText("1.5"); C.tp2.setText("0.5"); C.tsimul.setText("50");
			appuie(C.ok);
			assertEquals("40", C.tv.getText());
			assertEquals("0", C.tj.getText());
			assertEquals("0.8", C.tp1.getText());
			dessine();
			assertEquals(50, D.totalsimul);
			// 30+40+0+5+2 = 77 balls.
			assertEquals(77, D.nB1+D.nV1+D.nJ1+D.nR1+D.nN);
			assertEquals(D.nB1-30, D.nV1-40);
			assertEquals(D.nJ1, D.nR1-5);
			assertEquals(0.8, D.p1, 0);
			assertEquals(0.5, D.p2, 0);
			// With every count at zero, the asserts expect the previous nN of 2 to be kept and
			// written back.
			for (TextField tf : new TextField[] { C.tb, C.tv, C.tj, C.tr, C.tn }) tf.setText("0");
			appuie(C.ok);
			assertEquals(2, D.nN);
			assertEquals("2", C.tn.getText());
		});
	}

	@Test
	public void plus() throws Throwable {
		edt(() -> {
			applet(Map.of());
			dessine();
			equidyn.controles C = ED.C;
			equidyn.dessin D = ED.D;
			long b = D.nB1, j = D.nJ1;
			// With both probabilities at zero, plus runs 100 more steps and no count changes.
			C.tp1.setText("0"); C.tp2.setText("0");
			appuie(C.plus);
			dessine();
			assertEquals(200, D.totalsimul);
			assertEquals(b, D.nB1);
			assertEquals(j, D.nJ1);
			C.tp1.setText("0.8"); C.tb.setText("0");
			appuie(C.plus);
			verifie(dessine());
			assertEquals(300, D.totalsimul);
			assertEquals(80, D.nB1+D.nV1+D.nJ1+D.nR1);
			assertTrue(D.nJ1 >= j && D.nR1 == D.nJ1);
			for (TextField tf : new TextField[] { C.tb, C.tv, C.tj, C.tr }) tf.setText("0");
			C.tn.setText("5");
			appuie(C.ok);
			C.tb.setText("5"); C.tn.setText("0");
			appuie(C.plus);
			verifie(dessine());
			assertEquals(2, D.nN);
		});
	}

	@Test
	public void parametres() throws Throwable {
		edt(() -> {
			// The expected array shows that the missing vert gives 40, jaune -5 gives 1, and a
			// non-numeric simul gives 100. The next assert shows p1 1.5 capped at 1.0.
			applet(Map.of("bleu", "12", "jaune", "-5", "noir", "3", "simul", "abc", "p1", "1.5", "p2", "0.3"));
			equidyn.dessin D = ED.D;
			assertArrayEquals(new long[] { 12, 40, 1, 0, 3, 100 }, new long[] { D.nB, D.nV, D.nJ, D.nR, D.nN, D.simul });
			assertEquals(1.0, D.p1, 0);
			assertEquals(0.3, D.p2, 0);
		});
	}

	@Test
	public void graphique() throws Throwable {
		edt(() -> {
			applet(Map.of());
			verifie(dessine());
			ED.C.tb.setText("0"); ED.C.tj.setText("20");
			appuie(ED.C.ok);
			verifie(dessine());
			// Resizing checks that the bar heights scale with the new height.
			ED.D.setSize(400, 300);
			verifie(dessine());
			assertEquals(100, ED.D.totalsimul);
		});
	}
}
