package ro.daldalio.pieseauto.utils;

/**
 * A plain list item that only holds an id and a name, for lists that come from the server rather
 * than from a local table.
 */
public class SimpleListElement extends ListElement {
    private long id;
    private String name;

    public SimpleListElement(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
