package unnamed;

public final class GenericSettings extends IdMap {
    public GenericSettings() {
    }

    public GenericSettings(IdMap idmap) {
        super(idmap);
    }

    public final String getServerUrl() {
        return (String) get2(1055944);
    }

    public final String getUserName() {
        return (String) get2(1055945);
    }

}
