import static org.junit.Assert.*;

import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.DebugGraphics;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the applet as its host does: parameters from a stub, the applet in a Frame, then init,
 * paint, start and stop. Needs a display (xvfb-run).
 */
public class Java3DEnginesTest
{
	static final int BACK = 0xFFFFFF, POLY = 0x0000FF, WIRE = 0xFF0000;
	// a small triangle around the origin, (v0-v2)x(v1-v2) toward the camera
	static final float[] FRONT = {0.25f,-0.25f,0, -0.25f,-0.25f,0, 0,0.25f,0};

	@Rule public TemporaryFolder Tmp = new TemporaryFolder();
	Frame Host = new Frame();
	// every string the applet draws once it has asked for InputFile
	List<String> Text = Collections.synchronizedList(new ArrayList<>());

	@After public void CloseHost() { Host.dispose(); }

	// mesh file in the applet's format: little-endian counts, floats and indices
	String Mesh(float[] Verts, int... Faces) throws Exception
	{
		ByteBuffer Buf = ByteBuffer.allocate(4 + Verts.length*4 + Faces.length*2).order(ByteOrder.LITTLE_ENDIAN);
		Buf.putShort((short)(Verts.length/3));
		for (float V : Verts) Buf.putFloat(V);
		Buf.putShort((short)(Faces.length/3));
		for (int F : Faces) Buf.putShort((short)F);
		File Out = Tmp.newFile();
		Files.write(Out.toPath(), Buf.array());
		return Out.toURI().toString();
	}

	// Flags are ShowWireFrame, ShowPolys and BackFaceCulling, e.g. "011".
	Java3DEngines Applet(String InputFile, String Flags)
	{
		Map<String,String> Params = new HashMap<>();
		Params.put("Width", "100"); Params.put("Height", "100");
		Params.put("background", "FFFFFF"); Params.put("PolyColor", "0000FF"); Params.put("WireFrameColor", "FF0000");
		Params.put("ShowWireFrame", Flags.substring(0,1));
		Params.put("ShowPolys", Flags.substring(1,2));
		Params.put("BackFaceCulling", Flags.substring(2,3));
		Params.put("InputFile", InputFile);
		Java3DEngines A = new Java3DEngines();
		A.setStub((AppletStub)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {AppletStub.class},
			(P, M, Args) -> {
				if (M.getName().equals("getParameter"))
				{
					if (Args[0].equals("InputFile")) A.offscreen = new DebugGraphics(A.offscreen)
						{
							public void drawString(String S, int X, int Y) { Text.add(S); super.drawString(S, X, Y); }
						};
					return Params.get(Args[0]);
				}
				return null;
			}));
		A.setSize(100, 100);
		Host.add(A);
		Host.addNotify();
		A.init();
		return A;
	}

	float Turn;

	// One frame painted on the event thread, as the host paints, from the given turn; the
	// returned copy is safe from the host's own repaints.
	BufferedImage Paint(Java3DEngines A, float From) throws Exception
	{
		BufferedImage Copy = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		EventQueue.invokeAndWait(() -> {
			A.CurRotate = From;
			A.update(A.getGraphics());
			Turn = A.CurRotate - From;
			Copy.getGraphics().drawImage(A.workspace, 0, 0, null);
		});
		return Copy;
	}

	// pixels of the colour below the text line
	int Count(BufferedImage Frame, int Colour)
	{
		int N = 0;
		for (int Y=30; Y<100; Y++) for (int X=0; X<100; X++) if ((Frame.getRGB(X, Y) & 0xFFFFFF) == Colour) N++;
		return N;
	}

	@Test public void LoadsMeshAndSettingsFromParameters() throws Exception
	{
		Java3DEngines A = Applet(Mesh(new float[] {1.5f,-2.25f,3, 0,1,0, -1,0,0.5f}, 2,0,1), "101");
		assertEquals(1, A.FaceLen);
		assertArrayEquals(new float[] {1.5f,-2.25f,3, 0,1,0, -1,0,0.5f}, A.VertexArray, 0);
		assertArrayEquals(new int[] {2,0,1}, A.FaceArray);
		assertEquals(100, A.MovieWidth);
		assertEquals(POLY, A.PolyColor.getRGB() & 0xFFFFFF);
		assertEquals(WIRE, A.WireColor.getRGB() & 0xFFFFFF);
		assertTrue(A.WireFrame && !A.Polys && A.BackFaceCulling);
	}

	@Test public void DrawsFrameTurnedAboutYWithOriginInMiddle() throws Exception
	{
		String File = Mesh(FRONT, 0,1,2);
		BufferedImage Frame = Paint(Applet(File, "011"), 0);
		assertEquals(0.01f, Turn, 1e-6f);
		assertEquals(POLY, Frame.getRGB(50, 50) & 0xFFFFFF);
		assertEquals(0, Count(Frame, WIRE));
		for (int Y=30; Y<100; Y++) for (int X=0; X<100; X++)
			if ((Frame.getRGB(X, Y) & 0xFFFFFF) == POLY) assertTrue(Math.abs(X-50) < 8 && Math.abs(Y-50) < 8);

		Frame = Paint(Applet(File, "101"), 0);
		assertTrue(Count(Frame, WIRE) > 0);
		assertEquals(0, Count(Frame, POLY));

		Frame = Paint(Applet(File, "001"), 0);
		assertEquals(0, Count(Frame, WIRE) + Count(Frame, POLY));
	}

	@Test public void CullsFacesTurnedAwayFromCamera() throws Exception
	{
		// faces +x, which a quarter turn about Y brings toward the camera
		float[] Side = {0,-1,1, 0,-1,-1, 0,1,0};
		for (int Away=0; Away<2; Away++)
		{
			BufferedImage Frame = Paint(Applet(Mesh(Side, Away,1-Away,2), "011"), (float)Math.PI/2 - 0.01f);
			assertEquals(Away == 0 ? POLY : BACK, Frame.getRGB(50, 50) & 0xFFFFFF);
		}
	}

	// as the host hands a typed key to the listeners the applet registered
	void Type(Java3DEngines A, char C)
	{
		for (KeyListener L : A.getKeyListeners()) L.keyTyped(new KeyEvent(A, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, C));
	}

	@Test public void KeysToggleDisplay() throws Exception
	{
		Java3DEngines A = Applet(Mesh(FRONT, 0,1,2), "111");
		for (char C : "wpbx".toCharArray()) Type(A, C);
		assertFalse(A.WireFrame || A.Polys || A.BackFaceCulling);
		Paint(A, 0);
		assertTrue(Text.get(Text.size()-1).startsWith("w:false, p:false, b:false, #: 1, fps:"));
		Type(A, 'p');
		assertTrue(!A.WireFrame && A.Polys && !A.BackFaceCulling);
	}

	@Test(timeout = 20000) public void AnimatesBetweenStartAndStop() throws Exception
	{
		Java3DEngines A = Applet(Mesh(FRONT, 0,1,2), "011");
		for (int Round=0; Round<2; Round++)
		{
			float From = A.CurRotate;
			A.start();
			while (A.CurRotate < From + 0.05f) Thread.sleep(10);
			// Once the applet has no peer, repaint() posts nothing, so stop() cannot kill the
			// thread inside the event queue's locks.
			Host.remove(A);
			Thread.sleep(100);
			A.stop();
			Thread.sleep(100);
			Host.add(A);
			From = A.CurRotate;
			Thread.sleep(200);
			EventQueue.invokeAndWait(() -> {});
			assertEquals(From, A.CurRotate, 0);
		}
	}

	@Test(timeout = 20000) public void ReportsMeshThatCannotBeLoaded() throws Exception
	{
		String Missing = new File(Tmp.getRoot(), "missing.bin").toURI().toString();
		// three vertices announced, then less than one float
		File Truncated = Tmp.newFile();
		Files.write(Truncated.toPath(), new byte[] {3,0, 0,0,-128});
		for (String In : new String[] {Missing, "not a url", Truncated.toURI().toString()})
		{
			Text.clear();
			Java3DEngines A = Applet(In, "111");
			assertEquals(0, A.FaceLen);
			assertTrue(Text.get(0).startsWith("IO Exception: "));
			A.run();
		}
		assertTrue(Text.get(0).contains("EOFException"));

		assertThrows(NumberFormatException.class, () -> Applet(Mesh(FRONT, 0,1,2), "1y1"));
	}
}
