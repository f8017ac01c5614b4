/*
 * Loads a triangle mesh from a little-endian binary file named by an applet parameter, then spins
 * it about the vertical axis and draws it into an offscreen image. init reads the parameters,
 * builds fixed view and projection matrices and fills the vertex and face arrays. start launches a
 * thread whose run loop calls repaint without pause, and update forwards to paint, which advances
 * the rotation, projects and optionally culls each triangle, then copies the image to the screen.
 * The w, p and b keys flip the drawing flags that paint reads on the next frame. When no faces
 * load, FaceLen stays 0, run returns at once and paint shows only the workspace text.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class Java3DEngines extends Applet implements Runnable, KeyListener
{
	/**
	 * Off-screen buffer and its Graphics, created in init; each frame is drawn here and then
	 * copied to the screen in one step.
	 */
	Image workspace;
	Graphics offscreen;
	int MovieWidth, MovieHeight;
	Color PolyColor, WireColor;
	boolean WireFrame, Polys, BackFaceCulling;
	/**
	 * Triangle count; 0 until a mesh has fully loaded, and both paint and run check it before
	 * doing any work.
	 */
	int FaceLen = 0;
	/**
	 * Packed x, y, z per vertex, so vertex n sits at indices 3n to 3n+2; FaceArray holds three
	 * vertex indices per triangle.
	 */
	float[] VertexArray;
	int[] FaceArray;
	/**
	 * Points are row vectors multiplied on the left, so matFinal = matWorld × matViewProj applies
	 * the world rotation first.
	 */
	float[][] matWorld,matViewProj,matFinal;
	float[] CameraNorm;
	float CurRotate;
	long FrameOn, TotalFrames, LastTotalFrames, OldTicks, StoreTicks;


  // animation thread
  private Thread runner;
  
  public void stop()
  {
	if (runner != null)
	{
		runner.stop();
		runner = null;
	}
  }


  /**
   * Called once per painted frame; it divides frames counted since OldTicks by the elapsed
   * milliseconds. OldTicks starts at 0, so the first two frames divide by the whole epoch time and
   * report nearly 0 before the window settles to spans of about 2 to 4 seconds.
   */
  public float GetFPS()
  {
	long CurrentTicks;
	float AverageFPS;

	FrameOn++;
	TotalFrames++;

	CurrentTicks = System.currentTimeMillis();

	// average over the frames counted since OldTicks; the window slides every 2000 ms
	AverageFPS = ((1000f * FrameOn) / (CurrentTicks-OldTicks));
	if ((CurrentTicks-OldTicks) > 2000)
	{
		FrameOn -= LastTotalFrames;
		LastTotalFrames = FrameOn;
		OldTicks = StoreTicks;
		StoreTicks = CurrentTicks;
	}

	return AverageFPS;
  }

  float Vec3Dot(float TheVec1[], float TheVec2[])
  {
	return TheVec1[0]*TheVec2[0] + TheVec1[1]*TheVec2[1] + TheVec1[2]*TheVec2[2];
  }

  /**
   * Edge vector from the second vertex to the first, looked up by vertex index (each index times
   * 3).
   */
  float [] Vec3SubFromArrNum(int StartNum1, int StartNum2)
  {
	int i;
	float[] F1 = new float[3];
	float[] F2 = new float[3];

	for (i=0; i<3; i++)
	{
		F1[i] = VertexArray[StartNum1*3+i];
		F2[i] = VertexArray[StartNum2*3+i];
	}

	return Vec3Sub(F1, F2);
  }  

  public void paint(Graphics g)
  {
	// Mesh not loaded: show whatever "Loading..." or error text init left in the buffer.
	if(FaceLen == 0)
	{
		g.drawImage(workspace,0,0,this);
		return;
	}

	offscreen.clearRect(0,0,MovieWidth,MovieHeight);

	// The angle grows by 0.01 rad per painted frame, so the spin speed follows the frame rate; a
	// full turn takes about 628 frames.
	RotateWorld(0.01f);

	int[] pointsx = new int[3];
	int[] pointsy = new int[3];

	int i,cur,tmp;
	float w;
	float[] temp;
	float[][] finaltemp;
        float[] CameraNormRotate;

	cur=0;
	finaltemp = matFinal;
	temp = VertexArray;
        // The camera vector is taken into object space by the inverse (transposed) world rotation.
        CameraNormRotate = new float[] {Vec3Dot(matWorld[0],CameraNorm), Vec3Dot(matWorld[1],CameraNorm), Vec3Dot(matWorld[2],CameraNorm)}; // do this once every frame

	for(i=0;i<FaceLen;i++)
	{
		// The face normal is (v0 − v2) × (v1 − v2) in object space; a negative dot product with
		// the camera direction marks a face turned away. cur still moves past all three indices so
		// the next triple stays aligned.
		if (BackFaceCulling &&
		   Vec3Dot(Vec3Cross(Vec3SubFromArrNum(FaceArray[cur],FaceArray[cur+2]),
		   Vec3SubFromArrNum(FaceArray[cur+1],FaceArray[cur+2])),CameraNormRotate) < 0) { cur+=3; continue; }
         
		// x/(2w) + 0.5 maps clip x from [-1, 1] to [0, 1] before scaling by the width; y uses −w
		// because screen y grows downward. For example, x/w = 1 gives 0.5 + 0.5 = 1, the right
		// edge, and y/w = 1 gives 0, the top.
		tmp = FaceArray[cur++]*3;
		w = 2*(finaltemp[0][3] * temp[tmp + 0] + finaltemp[1][3] * temp[tmp + 1] +
			finaltemp[2][3] * temp[tmp + 2] + finaltemp[3][3] * 1);
		pointsx[0] = (int) ((0.5 + (finaltemp[0][0] * temp[tmp + 0] + finaltemp[1][0] * temp[tmp + 1] +
			finaltemp[2][0] * temp[tmp + 2] + finaltemp[3][0] * 1) / w) * MovieWidth);
		pointsy[0] = (int) ((0.5 + (finaltemp[0][1] * temp[tmp + 0] + finaltemp[1][1] * temp[tmp + 1] +
			finaltemp[2][1] * temp[tmp + 2] + finaltemp[3][1] * 1) / -w) * MovieHeight);

		tmp = FaceArray[cur++]*3;
		w = 2*(finaltemp[0][3] * temp[tmp + 0] + finaltemp[1][3] * temp[tmp + 1] +
			finaltemp[2][3] * temp[tmp + 2] + finaltemp[3][3] * 1);
		pointsx[1] = (int) ((0.5 + (finaltemp[0][0] * temp[tmp + 0] + finaltemp[1][0] * temp[tmp + 1] +
			finaltemp[2][0] * temp[tmp + 2] + finaltemp[3][0] * 1) / w) * MovieWidth);
		pointsy[1] = (int) ((0.5 + (finaltemp[0][1] * temp[tmp + 0] + finaltemp[1][1] * temp[tmp + 1] +
			finaltemp[2][1] * temp[tmp + 2] + finaltemp[3][1] * 1) / -w) * MovieHeight);

		tmp = FaceArray[cur++]*3;
		w = 2*(finaltemp[0][3] * temp[tmp + 0] + finaltemp[1][3] * temp[tmp + 1] +
			finaltemp[2][3] * temp[tmp + 2] + finaltemp[3][3] * 1);
		pointsx[2] = (int) ((0.5 + (finaltemp[0][0] * temp[tmp + 0] + finaltemp[1][0] * temp[tmp + 1] +
			finaltemp[2][0] * temp[tmp + 2] + finaltemp[3][0] * 1) / w) * MovieWidth);
		pointsy[2] = (int) ((0.5 + (finaltemp[0][1] * temp[tmp + 0] + finaltemp[1][1] * temp[tmp + 1] +
			finaltemp[2][1] * temp[tmp + 2] + finaltemp[3][1] * 1) / -w) * MovieHeight);

		// Filling comes before outlining so the wire edges stay visible on top.
		if (Polys)
		{
			offscreen.setColor(PolyColor);
			offscreen.fillPolygon(pointsx, pointsy, 3);
		}

		if (WireFrame)
		{
			offscreen.setColor(WireColor);
			offscreen.drawPolygon(pointsx, pointsy, 3);
		}
	}
	// The status text is drawn after the triangles so no face covers it.
	offscreen.drawString("w:" + WireFrame + ", p:" + Polys +", b:" + BackFaceCulling + ", #: " + FaceLen + ", fps:" + Float.toString(GetFPS()), 10, 20);

    g.drawImage(workspace,0,0,this);
  }

  /**
   * Each key flips one flag; the listener only receives keys while the applet has focus.
   */
  public void keyTyped(KeyEvent e)
  {
	switch (e.getKeyChar())
	{
		case 'w':
			WireFrame = !WireFrame;
			break;
		case 'p':
			Polys = !Polys;
			break;
		case 'b':
			BackFaceCulling = !BackFaceCulling;
			break;
	}
  }

  public void keyPressed(KeyEvent e) {}

  public void keyReleased(KeyEvent e) {}

  /**
   * Returns a new array and leaves both inputs unchanged; operand order matters, since the product
   * is not commutative.
   */
  public float[][] MatrixMatrixMultiply(float TheMat1[][], float TheMat2[][])
  {
	float[][] ReturnMat= new float[4][4];
	// unrolled 4x4 matrix product
	ReturnMat[0][0] = TheMat1[0][0]*TheMat2[0][0] + TheMat1[0][1]*TheMat2[1][0] + TheMat1[0][2]*TheMat2[2][0] + TheMat1[0][3]*TheMat2[3][0];
	ReturnMat[0][1] = TheMat1[0][0]*TheMat2[0][1] + TheMat1[0][1]*TheMat2[1][1] + TheMat1[0][2]*TheMat2[2][1] + TheMat1[0][3]*TheMat2[3][1];
	ReturnMat[0][2] = TheMat1[0][0]*TheMat2[0][2] + TheMat1[0][1]*TheMat2[1][2] + TheMat1[0][2]*TheMat2[2][2] + TheMat1[0][3]*TheMat2[3][2];
	ReturnMat[0][3] = TheMat1[0][0]*TheMat2[0][3] + TheMat1[0][1]*TheMat2[1][3] + TheMat1[0][2]*TheMat2[2][3] + TheMat1[0][3]*TheMat2[3][3];
	ReturnMat[1][0] = TheMat1[1][0]*TheMat2[0][0] + TheMat1[1][1]*TheMat2[1][0] + TheMat1[1][2]*TheMat2[2][0] + TheMat1[1][3]*TheMat2[3][0];
	ReturnMat[1][1] = TheMat1[1][0]*TheMat2[0][1] + TheMat1[1][1]*TheMat2[1][1] + TheMat1[1][2]*TheMat2[2][1] + TheMat1[1][3]*TheMat2[3][1];
	ReturnMat[1][2] = TheMat1[1][0]*TheMat2[0][2] + TheMat1[1][1]*TheMat2[1][2] + TheMat1[1][2]*TheMat2[2][2] + TheMat1[1][3]*TheMat2[3][2];
	ReturnMat[1][3] = TheMat1[1][0]*TheMat2[0][3] + TheMat1[1][1]*TheMat2[1][3] + TheMat1[1][2]*TheMat2[2][3] + TheMat1[1][3]*TheMat2[3][3];
	ReturnMat[2][0] = TheMat1[2][0]*TheMat2[0][0] + TheMat1[2][1]*TheMat2[1][0] + TheMat1[2][2]*TheMat2[2][0] + TheMat1[2][3]*TheMat2[3][0];
	ReturnMat[2][1] = TheMat1[2][0]*TheMat2[0][1] + TheMat1[2][1]*TheMat2[1][1] + TheMat1[2][2]*TheMat2[2][1] + TheMat1[2][3]*TheMat2[3][1];
	ReturnMat[2][2] = TheMat1[2][0]*TheMat2[0][2] + TheMat1[2][1]*TheMat2[1][2] + TheMat1[2][2]*TheMat2[2][2] + TheMat1[2][3]*TheMat2[3][2];
	ReturnMat[2][3] = TheMat1[2][0]*TheMat2[0][3] + TheMat1[2][1]*TheMat2[1][3] + TheMat1[2][2]*TheMat2[2][3] + TheMat1[2][3]*TheMat2[3][3];
	ReturnMat[3][0] = TheMat1[3][0]*TheMat2[0][0] + TheMat1[3][1]*TheMat2[1][0] + TheMat1[3][2]*TheMat2[2][0] + TheMat1[3][3]*TheMat2[3][0];
	ReturnMat[3][1] = TheMat1[3][0]*TheMat2[0][1] + TheMat1[3][1]*TheMat2[1][1] + TheMat1[3][2]*TheMat2[2][1] + TheMat1[3][3]*TheMat2[3][1];
	ReturnMat[3][2] = TheMat1[3][0]*TheMat2[0][2] + TheMat1[3][1]*TheMat2[1][2] + TheMat1[3][2]*TheMat2[2][2] + TheMat1[3][3]*TheMat2[3][2];
	ReturnMat[3][3] = TheMat1[3][0]*TheMat2[0][3] + TheMat1[3][1]*TheMat2[1][3] + TheMat1[3][2]*TheMat2[2][3] + TheMat1[3][3]*TheMat2[3][3];
	return ReturnMat;
  }

  /**
   * The world matrix starts as identity and all frame counters start at zero; matFinal stays null
   * until RotateWorld first runs.
   */
  public Java3DEngines()
  {
	matWorld = new float [][]
		{
			{ 1.0f, 0.0f, 0.0f, 0.0f },
			{ 0.0f, 1.0f, 0.0f, 0.0f },
			{ 0.0f, 0.0f, 1.0f, 0.0f },
			{ 0.0f, 0.0f, 0.0f, 1.0f }
		};
	CurRotate=0;

	FrameOn=0;
	TotalFrames=0;
	LastTotalFrames=0;
	OldTicks=0;
	StoreTicks=0;
  }

  // integer applet parameter helpers
  public int GP(String ParamName)
  {
	return GP(ParamName,10);
  }

  /**
   * If the parameter is missing, getParameter returns null and Integer.parseInt throws
   * NumberFormatException. Colours use base 16, so "FF0000" gives 0xFF0000, red.
   */
  public int GP(String ParamName, int BaseNum)
  {
	return Integer.parseInt(getParameter(ParamName),BaseNum);
  }

  /**
   * Skips the default background clear before painting, because the buffer copy covers the whole
   * area anyway.
   */
  public void update(Graphics screen)
  {
    paint(screen);
  }

  float [] Vec3Sub(float TheVec1[], float TheVec2[])
  {
	float Result[] = {TheVec1[0]-TheVec2[0],TheVec1[1]-TheVec2[1],TheVec1[2]-TheVec2[2]};
	return Result;
  }

  float [] Vec3Cross(float TheVec1[], float TheVec2[])
  {
	float Result[] = {TheVec1[1]*TheVec2[2]-TheVec1[2]*TheVec2[1],TheVec1[2]*TheVec2[0]-TheVec1[0]*TheVec2[2],TheVec1[0]*TheVec2[1]-TheVec1[1]*TheVec2[0]};
	return Result;
  }

  /**
   * stop sets runner to null, so a later start builds a new thread.
   */
  public void start()
  {
	if (runner == null)  
	{
		runner = new Thread(this);
		runner.start();
	}
  } 

  public void run()
  {
	if (FaceLen==0){return;}

	// repaint only queues a request and requests merge, so paint's speed sets the real frame rate.
	while(true){repaint();}
  }  

  //load in the data and parse the options
  public void init()
  {
	MovieWidth = GP("Width");
	MovieHeight = GP("Height");
	setBackground(new Color(GP("background",16)));
	PolyColor = new Color(GP("PolyColor",16));
	WireColor = new Color(GP("WireFrameColor",16));
	// Any nonzero decimal value turns the option on.
	WireFrame = GP("ShowWireFrame")!=0;
	Polys = GP("ShowPolys")!=0;
	BackFaceCulling = GP("BackFaceCulling")!=0;
	addKeyListener(this);

	workspace = createImage(MovieWidth, MovieHeight);
	offscreen = workspace.getGraphics();
	offscreen.drawString("Loading...", 10, 20);

	// Camera at (0, 3, −5) looking at the origin: the distance is √34 ≈ 5.83095, and 3/√34 ≈
	// 0.514496 and 5/√34 ≈ 0.857493 give the tilt about x.
	float[][] matView = new float [][]
		{
			{ 1.0f, 0.0f, 0.0f, 0.0f },
			{ 0.0f, 0.857493f, -0.514496f, 0.0f },
			{ 0.0f, 0.514496f, 0.857493f, 0.0f },
			{ 0.0f, 0.0f, 5.83095f, 1.0f }
		};

	// 2.41421 = 1/tan(22.5°), a 45° field of view with square aspect. Near plane 0.01 and far
	// plane 10 give 10/9.99 ≈ 1.001 and −0.1/9.99 ≈ −0.01001. The 1 in column 3 copies view-space
	// z into w.
	float[][] matProj = new float [][]
		{
			{ 2.41421f, 0.0f, 0.0f, 0.0f },
			{ 0.0f, 2.41421f, 0.0f, 0.0f },
			{ 0.0f, 0.0f, 1.001f, 1.0f },
			{ 0.0f, 0.0f, -0.01001f, 0.0f }
		};

	matViewProj = MatrixMatrixMultiply(matView,matProj); // this doesnt change ever

	float[] Origin = {0.0f,0.0f,0.0f};
	// CameraNorm = (0, 3, −5) is used as a fixed direction in the culling test, not a per-vertex
	// eye vector.
	float[] CameraPos = {0.0f,3.0f, -5.0f};
	CameraNorm = Vec3Sub(CameraPos, Origin);

	try
	{
		URL MeshURL;
		MeshURL = new URL(getParameter("InputFile"));
		URLConnection urlConnection = MeshURL.openConnection();
		urlConnection.connect();

		BufferedInputStream   BufStream;
		DataInputStream   data;
		BufStream = new BufferedInputStream(urlConnection.getInputStream());
		data = new DataInputStream(BufStream);

		//format for data files is relatively simple, just put all of the vertexes (3 wide)
		//then all of the faces (3 wide).

		int i;

		//work with little endian

		int NumVertsLcl = ReadInLittleEndian(data,2);

		// File layout: a 2-byte vertex count, 4-byte floats, a 2-byte face count, then 2-byte
		// indices. Both counts and indices are unsigned, so at most 65535 each.
		VertexArray = new float[NumVertsLcl * 3];
		for (i=0; i<NumVertsLcl*3; i++)
		{
			// The four bytes are reassembled as an int and reinterpreted as IEEE 754 float bits.
			VertexArray[i] = Float.intBitsToFloat(ReadInLittleEndian(data,4));
		}

		FaceLen = ReadInLittleEndian(data,2);

		FaceArray = new int[FaceLen*3];
		for (i=0; i<FaceLen*3; i++)
		{
			FaceArray[i] = ReadInLittleEndian(data,2);
		}
		data.close();
	}

      catch (IOException ex)
      {
      	// A file shorter than its counts ends here too, and no part of it is drawn.
      	FaceLen = 0;
      	offscreen.drawString("IO Exception: " + ex.toString(), 10, 20);
      }
  }

  /**
   * Byte i is shifted left by 8i, so bytes 0x34, 0x12 give 0x1234 = 4660. With four bytes, the top
   * byte can set the sign bit, which intBitsToFloat needs. Reading past the end throws
   * EOFException.
   */
  public int ReadInLittleEndian(DataInputStream data, int NumBytes) throws IOException
  {
  	int i;
  	int ReadInNum = 0;

  		for (i=0; i<NumBytes; i++)
			{
				ReadInNum += (data.readUnsignedByte()<<(8*i));
			}
	return ReadInNum;
  }

  /**
   * Must run before any projection in paint, since matFinal is null until this first call;
   * matViewProj must already exist from init.
   */
  public void RotateWorld(float x)
  {
	CurRotate += x;
	matWorld = new float [][]
		{
			{ (float)Math.cos(CurRotate), 0.0f, (float)-Math.sin(CurRotate), 0.0f },
			{ 0.0f, 1.0f, 0.0f, 0.0f },
			{ (float)Math.sin(CurRotate), 0.0f, (float)Math.cos(CurRotate), 0.0f },
			{ 0.0f, 0.0f, 0.0f, 1.0f }
		};

	matFinal = MatrixMatrixMultiply(matWorld,matViewProj);
  }
}
