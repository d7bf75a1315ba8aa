package unnamed;

/**
 * The pet menu window. Modes 0 and 1 list the player's pets (1 is opened from the status menu
 * while a pet is out, with that pet chosen); mode 2 shows the pet of a visited player
 * (startAction); modes 3 and 4 are opened by event scripts with a text file (onFileLoaded), one
 * choice a line: in mode 3 the line the player picks is kept in chosenOption, mode 4 starts at
 * line chosenOption. Picking or cancelling hides the window, which tells its listeners with
 * event 5.
 */
public class PeMenuScreen extends AnimatedWidget implements SelectionListener {
    public int mode;
    public int chosenOption = -1;
    private SelectList list;

    public PeMenuScreen(int mode) {
        this.mode = mode;
        this.list = new SelectList(1, UiMessages.defaultStyle, 1);
        this.list.setEdges(5, 0, 5, 0);
        this.list.addListener(this);
        this.add(this.list);
        if (mode <= 1) {
            PetRoster pets = PetRoster.instance;
            String[] names = new String[pets.petCount];
            int active = -1;
            for (int i = 0; i < pets.petCount; i++) {
                names[i] = pets.petNames[i];
                if (pets.petIds[i] == pets.activePetId) {
                    active = i;
                }
            }
            this.setLines(names);
            if (mode == 1) {
                this.list.setSelectedIndex(active);
            }
        }
    }

    private void setLines(String[] lines) {
        this.list.resetItems(lines);
        this.list.setPosition((Screen.getScreenWidth() - this.list.getWidth()) / 2, (Screen.getScreenHeight() - this.list.getHeight()) / 2);
    }

    /** Mode 2: shows the pet that the visited player has out. */
    public void startAction(Actor pet, long time, int index) {
        this.setLines(pet != null ? new String[]{pet.displayName} : new String[0]);
    }

    /** Modes 3 and 4: the choices are the lines of the file. */
    public void onFileLoaded(FileSystem fs, String file) {
        this.setLines(MiscUtil.readLines(file, fs));
        if (this.chosenOption >= 0) {
            this.list.setSelectedIndex(this.chosenOption);
        }
        this.show();
    }

    @Override
    public void show() {
        super.show();
        this.list.show();
    }

    @Override
    public void onEvent(Element source, int type, int param) {
        if (source == this.list) {
            if (type == 1) {
                this.chosenOption = param;
                this.hide();
            } else if (type == 4) {
                this.hide();
            }
        }
    }
}
