package app.beltevo;

public final class IndexedName {
    public final String name;
    public final int index;

    public IndexedName(String name, int index) {
        this.name = name;
        this.index = index;
    }
}
