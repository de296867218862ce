package app.beltevo;

public final class IndexedName {
    public final String body;
    public final int status;

    public IndexedName(String body, int status) {
        this.body = body;
        this.status = status;
    }
}
