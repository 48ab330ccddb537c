package app.device.connection.manager;

/**
 * A linked device as the link client sees it: the row id of its record and its model name.
 */
public class AppManagerSession {

  private final long id;
  private final String name;
  private final String modelName;

  AppManagerSession(long id, String name, String modelName) {
    this.id = id;
    this.name = name;
    this.modelName = modelName;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getModelName() {
    return modelName;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof AppManagerSession && ((AppManagerSession) obj).id == id;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(id);
  }
}
