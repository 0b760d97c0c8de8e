package ro.daldalio.pieseauto.utils;

/**
 * Base of every item shown in the app's pick lists: an id and a name. The list adapters read only
 * these two values.
 */
public abstract class ListElement {

    public abstract void setId(long id);

    public abstract long getId();

    public abstract void setName(String name);

    public abstract String getName();
}
