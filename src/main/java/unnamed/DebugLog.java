package unnamed;

/** Another name of DojaIoUtil. */
public class DebugLog extends DojaIoUtil {
}
