/*
 * Component subclass that only keeps a reference to the GlEngine that created it.
 */
package unnamed;

class EngineHelper extends Component {
  final GlEngine owner;
  
  EngineHelper(GlEngine parent) {
    this.owner = parent;
  }
}
