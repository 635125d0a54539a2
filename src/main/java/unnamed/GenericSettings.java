package unnamed;

public final class GenericSettings extends IntObjectMap {
    public GenericSettings() {
    }

    public GenericSettings(IntObjectMap idmap) {
        super(idmap);
    }

    public final String getServerUrl() {
        return (String) get2(1055944);
    }

    public final String getUserName() {
        return (String) get2(1055945);
    }

}
