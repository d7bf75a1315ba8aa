package unnamed;

/**
 * Creation option of a file: a flag and the capacity to reserve.
 */
public class CreateFileOption extends CreateOption {
    private boolean flag;
    private int capacity;

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
