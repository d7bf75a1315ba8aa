/*
 * Central engine object with one static shared instance, built from a default EngineConfig, that
 * other classes reach for paths, resource location and user agent. It holds helper objects for
 * matrix math, stream opening, meshes, input, render state and loading, along with factory
 * methods, several of which return null or throw here. createConfigFor turns bits of a decoder id
 * into a number passed to createConfig, and getDefaultConfig caches that result. decodeImage picks
 * a loader from the first two bytes of the data.
 */
package unnamed;

import java.net.URL;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GlEngine {

	public static boolean verbose = true;
	/**
	 * Built when the class loads; HttpConnection reads its userAgent and StreamOpener its
	 * resourcePath.
	 */
	public static GlEngine instance = new GlEngine(new EngineConfig());
	public String userAgent,language;
	public boolean fullscreen;
	public String basePath = "", resourcePath = "";
	public URL baseUrl;
	public int flags;
	
	public AbstractEngine renderer;
	public MatrixMath      matrixOps       = new MatrixMath();
	public StreamOpener      streamOpener    = new StreamOpener();
	public MeshRegistry         chunkRegistry   = new MeshRegistry();
	public InputHandler         inputHandler    = new InputHandler();
	public RenderState         properties      = new RenderState();
	public ResourceLoader         loader          = new ResourceLoader();
	
	public final boolean debugMode;
	public final boolean    logEnabled;
	public final boolean    useDepth;
	public String[] supportedFormats = new String[0];
	
    int[] attribs = new int[0];
	
	public  void onArguments( int fixature, String scripts[] ) {} 
    public  Size createConfig( int format, int flags )
    {
        return null;
    }

    public     Size createConfigFor( int decoderId )
    {
     	// The second argument comes from the 0x70000000 bits plus bits 0x300: all set gives 30,
     	// only 0x200 gives 24, only 0x100 gives 16, anything else 12; the 0x300 test must come
     	// first because such an id also passes the single-bit tests. For 0x71100400 both 0x200 and
     	// 0x100 are clear, so createConfig gets 12.
     	return this.createConfig( decoderId, ((decoderId & 0x70000300) == 0x70000300) ? 30 : (((decoderId & 0x70000200) == 0x70000200) ? 24 : (((decoderId & 0x70000100) == 0x70000100 ? 16 : 12 )) ));
    }
     public     Size getDefaultConfig(){
        // Computed once and cached; if createConfig returns null, as the base version does, the
        // computation repeats on every call.
        if (defaultConfig == null) {
            defaultConfig = createConfigFor(0x71100400);
        }
        return defaultConfig;
    }

    public  GL10 getGL2()
    {
        return null;
    }

    public  void setPerspective( GL10 gl, float fovy, float aspect, float zNear, float zFar )
    {
        // fovy*PI/360 is half the field of view in radians, so with fovy 90 and zNear 1, top is 1;
        // left and right are bottom and top scaled by aspect.
        float top = zNear * (float) Math.tan(fovy * (Math.PI / 360));
        float bottom = -top;
        gl.glFrustumf(bottom * aspect, top * aspect, bottom, top, zNear, zFar);
    }
	
	public   void onStart() { } 
	public   void onStop() { } 
	public  Painter openAsset( String path )
    {
        return null;
    }

    public  Component createHelper( int level )
    {
        return new EngineHelper( this );
    }

    public  FileSystem2 createFont( String fileName )
    {
     	 return null;
   	}

    public  Texture2 createTexture( GL10 gl, int width, int height, int[] pixels, int fontSize )
    {
          // force every pixel opaque
          for (int ii=0;ii<pixels.length;ii++)
         	pixels[ii] |= 0xFF000000;
            // fontSize acts as the start offset into pixels, so the array needs at least fontSize
            // + width*height entries or put throws; the opaque pass above still covers the whole
            // array.
            IntBuffer buf = IntBuffer.allocate(width * height);
            buf.put( pixels, fontSize, width * height );
            // Rewinds so readers of the buffer start at the first pixel.
            buf.position(0);
            Texture2 texture = new TextureImpl( this );
            // texWidth and texHeight keep the requested size, while width and height get the value
            // from GlUtil.roundUpToTextureSize.
            texture.texWidth = width;
            texture.texHeight = height;
            texture.width = GlUtil.roundUpToTextureSize( width );
            texture.height = GlUtil.roundUpToTextureSize( height );
            texture.pixels = buf;
            return texture;
     }

    public  Model decodeImage( GL10 gl, byte b[] ) {
        try {
            // Matches the prefixes MB, BM, MT and D4 in that order. Any exception from a loader,
            // including an index error on an array shorter than two bytes, is wrapped as load_err.
            // An unknown prefix throws invaild data outside the try, so it is not wrapped.
            if (b[0] == 'M' && b[1] == 'B') return ModelLoader2.buildModel(gl, b, "", 10);
            if (b[0] == 'B' && b[1] == 'M') return new Texture( gl, b, true );
            if (b[0] == 'M' && b[1] == 'T') return ModelLoader2.parseAnimation( b );
            if (b[0] == 'D' && b[1] == '4') return D4dLoader.load( gl, b );
        } catch (Exception e) {
        	throw new RuntimeException( "load_err", e );
        }
        throw new RuntimeException( "invaild data" );
    }
	
	/**
	 * An unknown algorithm name throws IllegalArgumentException from DigestCalculator.
	 */
	public Md5Digest createDigest(String name){return new DigestCalculator( name );	}

	public Surface createSurface( int svc, int fps ){return null;}

    public  void exit() { System.exit( 0 );}
	
	/**
	 * svc must be a MeshBuffer or the cast throws ClassCastException.
	 */
	public   PoseBase createWrapper( ParameterBinder svc ){return new PoseController( (MeshBuffer) svc );}
	
	public  ViewDelegate createDelegate()            {throw new RuntimeException("Unimplematiton!");}
	
	public  int getFeatureLevel( NamedItem script )  {throw new RuntimeException("Unimplematiton!");}
	
	/**
	 * Fails with a bare RuntimeException whenever getGL2 returns null, which the base version
	 * always does.
	 */
	public     GL10 requireGL()
    {
            GL10 gl = getGL2();
            if (gl == null) throw new RuntimeException();
            return gl;
    }

	/**
	 * Field initializers run before this body, so these assignments replace the empty-array and
	 * empty-path defaults; the arrays are assigned by reference, so later changes to the config's
	 * arrays show here too.
	 */
	protected  GlEngine( EngineConfig env )
    {
		  supportedFormats = env.supportedFormats;
          basePath         = env.basePath;
          attribs          = env.attribs;
		
          debugMode        = env.debugMode;
          logEnabled       = env.logEnabled;
          useDepth         = env.useDepth;
          configSpec       = env.configSpec;
    }

    public     int[] configSpec;
	
	Size defaultConfig;
	
}
