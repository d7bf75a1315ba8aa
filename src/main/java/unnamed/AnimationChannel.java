/*
 * Pairs a target index with the curve and key frame that Material2 reads for one animated
 * property.
 */
package unnamed;

public class AnimationChannel extends Component2 {
    int index2;
    KeyframeCurve curve;
    KeyFrame keyFrame;
}
