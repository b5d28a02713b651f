package models;

/** One entry of the More menu: the id its click switch matches, its icon and its name. */
public class CircleItem {
    private final int id;
    private final int iconRes;
    private final String name;

    /**
     * id is what the click switch matches, so two entries with the same id run the same branch.
     */
    public CircleItem(int id, int iconRes, String name) {
        this.id = id;
        this.iconRes = iconRes;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getName() {
        return name;
    }
}
