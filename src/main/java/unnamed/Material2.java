/*
 * A material whose update samples each channel's curve at time t and writes the result into the
 * color picked by the channel's index: diffuse alpha, ambient, diffuse RGB or specular. Curve
 * values are read as 0–1 and scaled to 0–255 by the set*Scaled calls. Channels with any other
 * index are ignored, as are channels with no curve or no key frame.
 */
package unnamed;

public class Material2 extends Component2 {
    public ColorRgb ambient;
    public ColorRgba diffuse;
    public ColorRgb specular, emissive;
    public float shininess;
    public boolean enabled;
    
    @Override
    int update(Matrix4 mat, int t, float alpha){
   	   int count=channels.length;
       for(int i=0;i<count;i++){
   	     KeyFrame frm=channels[i].keyFrame;
   	     float flt=frm.value;
   	     KeyframeCurve crv=channels[i].curve;
   	     if(frm==null || crv==null)continue;
   	     int ind=channels[i].index2;
   	     int ind2=crv.mode;
   	     // Four slots cover the largest target, the RGB cases, which read three of them.
   	     float[] val=new float[4];
   	     
   	     switch(ind){
   	     case 0x100://diffuse alpha
   	   	  crv.sample(t,val);
   	   	  // Keeps the current RGB by converting it back to 0–1 and replaces only the alpha.
   	   	  diffuse.setRgbaScaled(diffuse.getRed(), diffuse.getGreen(), diffuse.getBlue(), val[0]);
   	   	  break;
   	     case 0x101://ambient
   	   	  crv.sample(t,val);
   	   	  ambient.setRgbScaled(val[0], val[1], val[2]);
   	   	  break;
   	     case 0x105://diffuse color
		  crv.sample(t,val);
   	   	  diffuse.setRgbaScaled(val[0], val[1], val[2], diffuse.getAlpha());
   	   	  break;
   	     case 0x106://specular
   	   	  crv.sample(t,val);
   	   	  specular.setRgbScaled(val[0], val[1], val[2]);
   	   	  break;
   	     }
       }
       return(0);
    }
}
