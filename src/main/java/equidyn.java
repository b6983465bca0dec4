/*
 * Simulates a population of five kinds (b, v, j, r, n) and charts each kind's share as bars. In
 * each step two individuals are drawn at random in proportion to the current counts. A b–v pair
 * becomes a j and an r with probability p1, and a j–r pair turns back into a b and a v with
 * probability p2; n never changes and only dilutes the draws. The control panel writes new values
 * into the canvas fields, sets retrace and calls repaint, and paint then runs one batch of draws.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Random;

public class equidyn extends Applet {
	static final long serialVersionUID = 180205;
	
	/**
	 * Reads an integer applet parameter; a missing or unparsable value keeps the default, and a
	 * negative one becomes 1 rather than the default.
	 */
	private long parms(String code, long defaut) {
		long valeur = defaut;
		try { valeur=Integer.parseInt(getParameter(code)); }
		catch (NumberFormatException e) { }
		catch (NullPointerException e) { }
		if (valeur < 0) valeur = 1;
		return valeur;
		}
	
	/**
	 * Same as parms for a probability: a value outside [0, 1] becomes 1.0.
	 */
	private double dparms(String code, double defaut) {
		double valeur = defaut;
		try { valeur=Double.parseDouble(getParameter(code)); }
		catch ( NumberFormatException e ) { }
		catch ( NullPointerException e ) { }
		if (valeur < 0.0||valeur > 1.0) valeur = 1.0;
		return valeur;
		}
	
	protected class dessin extends Canvas {
		static final long serialVersionUID = 180205;
		Image img;
		Graphics g;
		int w, h, wsur6;
		boolean retrace, chgt;
		/**
		 * nB..nR hold the counts last entered and nB1..nR1 the evolving ones; nN is shared by both
		 * because no exchange changes it.
		 */
		long nB, nV, nJ, nR, nN, nB1, nV1, nJ1, nR1;
		long simul, totalsimul;
		double p1, p2;
		Random rnd;
		
		public dessin(long b, long v, long j, long r, long n, double p1, double p2, long simul) {
			nB=b; nB1=b; nV=v; nV1=v; nJ=j; nJ1=j; nR=r; nR1=r; nN=n;
			this.p1=p1; this.p2=p2; this.simul=simul;
			// A zero total would make every share a division by zero, so n is set to 2 to keep a
			// nonzero denominator.
			if (b+v+j+r+n==0) nN=2;
			rnd = new Random();
			retrace = true;
		}
		
		public void update(Graphics g) {
			paint(g);
		}
		
		/**
		 * Clears the image and draws a scale with nine ticks labelled 0.9 at the top down to 0.1,
		 * e.g. i=1 sits at h/10 and reads 0.9.
		 */
		private void efface(Graphics g) {
			g.setColor(Color.white);
			g.fillRect(0, 0, w, h);
			g.setColor(Color.black);
			g.drawRect(0, 0, w-1, h-1);
			for (int i=1; i<10; i++) {
				int position = (int) ((h*i)/10.0);
				g.drawLine(0, position, 20, position);
				g.drawString("0."+(10-i), 25, position);
			}
		}
		
		/**
		 * Each bar is h*count/total pixels, multiplied before dividing to keep integer precision:
		 * h=300, nB1=40, total=80 gives 150. Bars sit at multiples of w/6.
		 */
		private void barres(long total) {
			efface(g);
			
			g.setColor(Color.blue);
			int hrect=(int) ((h*nB1)/total);
			g.fillRect(wsur6, h-hrect, 10, hrect);
			g.setColor(Color.green);
			hrect=(int) ((h*nV1)/total);
			g.fillRect(2*wsur6, h-hrect, 10, hrect);
			g.setColor(Color.yellow);
			hrect=(int) ((h*nJ1)/total);
			g.fillRect(3*wsur6, h-hrect, 10, hrect);
			g.setColor(Color.red);
			hrect=(int) ((h*nR1)/total);
			g.fillRect(4*wsur6, h-hrect, 10, hrect);
			g.setColor(Color.black);
			hrect=(int) ((h*nN)/total);
			g.fillRect(5*wsur6, h-hrect, 10, hrect);
		}
		
		public void paint(Graphics gr) {
			// The off-screen image is rebuilt only when the canvas size changes, so a resize wipes
			// any earlier drawing.
			if (img==null || w!=getSize().width || h!=getSize().height) {
				w=getSize().width; h=getSize().height;
				img = createImage(w, h);
				g = img.getGraphics();
				wsur6=w/6;
			}
			// total can be computed once before the batch because each exchange takes two from one
			// pair of kinds and adds two to the other pair.
			long total=nB1+nV1+nJ1+nR1+nN;
			// A batch of draws is run only after retrace is set by the constructor or a button;
			// other repaints, a resize among them, just draw the chart of the current counts.
			if (retrace) {
				retrace=false;
				totalsimul+=simul;
				for (long i=0; i<simul; i++) {

					chgt=false;
					
					// tirage au hasard de deux individus selon les effectifs courants
					int appar1,appar2;
					// Picks a kind by comparing one uniform number with cumulative shares: with
					// 40, 40, 0, 0, 0, tir ≤ 0.5 gives b and anything else gives v.
					double tir=rnd.nextDouble();
					if (tir<=((double)nB1)/total) appar1=0;
					else if (tir<=((double)(nB1+nV1))/total) appar1=1;
					else if (tir<=((double)(nB1+nV1+nJ1))/total) appar1=2;
					else if (tir<=((double)(nB1+nV1+nJ1+nR1))/total) appar1=3;
					else appar1=4;
					// The second draw is independent, so a same-kind pair such as b–b is possible
					// and leaves the counts unchanged.
					tir=rnd.nextDouble();
					if (tir<=((double)nB1)/total) appar2=0;
					else if (tir<=((double)(nB1+nV1))/total) appar2=1;
					else if (tir<=((double)(nB1+nV1+nJ1))/total) appar2=2;
					else if (tir<=((double)(nB1+nV1+nJ1+nR1))/total) appar2=3;
					else appar2=4;
					
					if ((appar1==0&&appar2==1)||(appar1==1&&appar2==0)) {
						if (rnd.nextDouble()<=p1) {
							chgt=true;
							nB1--; nV1--; nJ1++; nR1++; }
						}
					else if ((appar1==2&&appar2==3)||(appar1==3&&appar2==2)) {
						if (rnd.nextDouble()<=p2) {
							chgt=true;
							nB1++; nV1++; nJ1--; nR1--;
						}
					}
						
					// During a batch the image is redrawn when an exchange happened, and it is pushed
					// to the screen after each one, so a large batch shows every step as it runs.
					if (chgt) {
						barres(total);
						gr.drawImage(img, 0, 0, this);
					}
				}
			}
			
			// Every paint draws the chart of the current counts, then the status line on it.
			barres(total);
			// The text is black because barres ends with the black n bar.
			g.drawString(totalsimul+" tirages; b = "+nB1+"; v = "+nV1+"; j = "+nJ1+"; r = "+nR1+"; n = "+nN, 10, 20);
			g.setColor(Color.black);
			g.drawRect(0, 0, w-1, h-1);

			gr.drawImage(img, 0, 0, this);
		}
	}
	
	protected class controles extends Panel implements ActionListener {
		static final long serialVersionUID = 180205;
		/**
		 * The controls write straight into this canvas's fields, so a change takes effect on its
		 * next paint.
		 */
		dessin D;
		TextField tb, tv, tj, tr, tn, tp1, tp2, tsimul;
		Button ok, plus;
		Font f;
		
		private Label ajoutlbl(String txt) {
			Label l=new Label(txt);
			l.setBackground(Color.lightGray);
			return l;
		}
		private TextField ajouttf(long val, int larg) {
			return new TextField(Long.toString(val), larg);
		}
		private TextField ajouttfd(double val, int larg) {
			return new TextField(Double.toString(val), larg);
		}
		
		/**
		 * The fields show the entered counts nB..nR, not the evolving nB1..nR1.
		 */
		public controles(dessin D) {
			this.D=D;
			setBackground(Color.lightGray);
			setLayout(new GridLayout(2,1));
			
			Panel ligne1=new Panel();
			add(ligne1);
			ligne1.add(ajoutlbl("b :"));
			ligne1.add(tb = ajouttf(D.nB, 5));
			ligne1.add(ajoutlbl("v :"));
			ligne1.add(tv = ajouttf(D.nV, 5));
			ligne1.add(ajoutlbl("j :"));
			ligne1.add(tj = ajouttf(D.nJ, 5));
			ligne1.add(ajoutlbl("r :"));
			ligne1.add(tr = ajouttf(D.nR, 5));
			ligne1.add(ajoutlbl("n :"));
			ligne1.add(tn = ajouttf(D.nN, 5));
			
			Panel ligne2=new Panel();
			add(ligne2);
			ligne2.add(ajoutlbl("p1 :"));
			ligne2.add(tp1 = ajouttfd(D.p1, 5));
			ligne2.add(ajoutlbl("p2 :"));
			ligne2.add(tp2 = ajouttfd(D.p2, 5));
			ligne2.add(ajoutlbl(" tirages :"));
			ligne2.add(tsimul = ajouttf(D.simul, 5));
			ligne2.add(ok = new Button("Ok"));
			ok.addActionListener(this);
			ligne2.add(plus = new Button("+"));
			plus.addActionListener(this);
		}
		
		/**
		 * Empty, non-numeric or negative input keeps the previous value instead of raising an
		 * error.
		 */
		private long longparse(TextField tf, long valeur) {
			long val=valeur;
			try {
				val=Long.parseLong(tf.getText());
				if (val<0) val=valeur;
				}
			catch (NumberFormatException e) { }
			return val;
		}
		
		/**
		 * A probability outside [0, 1] is rejected the same way and keeps the old value.
		 */
		private double doubleparse(TextField tf, double valeur) {
			double val=valeur;
			try {
				val=Double.parseDouble(tf.getText());
				if (val<0.0 || val > 1.0) val=valeur;
				}
			catch (NumberFormatException e) { }
			return val;
		}
		
		private void longtexte(TextField tf, long val) {
			tf.setText(Long.toString(val));
		}
		
		private void doubletexte(TextField tf, double val) {
			tf.setText(Double.toString(val));
		}
		
		public void actionPerformed(ActionEvent evt) {
			if (evt.getSource()==ok || evt.getSource()==plus) {
				D.nB = longparse(tb, D.nB);
				D.nV = longparse(tv, D.nV);
				D.nJ = longparse(tj, D.nJ);
				D.nR = longparse(tr, D.nR);
				D.nN = longparse(tn, D.nN);
				D.simul = longparse(tsimul, D.simul);
				D.p1 = doubleparse(tp1, D.p1);
				D.p2 = doubleparse(tp2, D.p2);
				// Same guard as in the constructor, on the counts that the batch runs from (the
				// entered ones for Ok, the current ones for +): a zero total would divide by zero.
				if ((evt.getSource()==ok ? D.nB+D.nV+D.nJ+D.nR : D.nB1+D.nV1+D.nJ1+D.nR1)+D.nN==0) D.nN=2;
				// Writing the accepted values back makes the fields show what will actually be
				// used, undoing any rejected input.
				longtexte(tb, D.nB);
				longtexte(tv, D.nV);
				longtexte(tj, D.nJ);
				longtexte(tr, D.nR);
				longtexte(tn, D.nN);
				longtexte(tsimul, D.simul);
				doubletexte(tp1, D.p1);
				doubletexte(tp2, D.p2);
				// Ok restarts from the entered counts and resets the draw counter. + keeps the
				// current counts and adds another batch to totalsimul, though n still takes its
				// value from its field.
				if (evt.getSource()==ok) {
					D.nB1=D.nB; D.nV1=D.nV; D.nJ1=D.nJ; D.nR1=D.nR;
					D.totalsimul=0;
				}
			D.retrace=true;
			D.repaint();
			}
		}
	}
	
	controles C;
	dessin D;
	
	public void init() {
		setLayout(new BorderLayout());
		setFont(new Font("Arial",Font.PLAIN,10));
		
		// Starts by default from 40 b and 40 v, with both probabilities at 0.8 and 100 draws per
		// batch.
		D = new dessin(parms("bleu", 40), parms("vert", 40), parms("jaune", 0), parms("rouge", 0), parms("noir", 0), dparms("p1", .8), dparms("p2", .8), parms("simul", 100));
		C = new controles(D);
		add(C, BorderLayout.NORTH);
		add(D, BorderLayout.CENTER);
	}
	
	/**
	 * Takes both components off the applet when it is torn down.
	 */
	public void destroy() {
		remove(D);
		remove(C);
	}
	
	public String getAppletInfo() {
		return "equidyn par m. Durand";
	}
	
	/**
	 * Runs outside a browser by calling init and start by hand. Applet parameters cannot be read
	 * here, so parms and dparms fall back to their defaults.
	 */
	public static void main(String [] args) {
		equidyn ED = new equidyn();
		ED.init(); ED.start();
		Frame f=new Frame("equidyn");
		f.addWindowListener(new fermer());
		f.add(ED);
		f.setSize(650,400);
		f.setVisible(true);
	}
	
	/**
	 * Closing the window ends the whole process, since nothing else stops the program when it runs
	 * through main.
	 */
	protected static final class fermer extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			System.exit(0);
		}
	}
}
