/*
 * Runnable that stores the platform photos directory, when the fileconn.dir.photos property is
 * non-empty, as generic info 10 on the core client. It then creates the owner's FileBrowser if
 * there is none and reloads it. The reload happens even when the property is missing.
 */
package unnamed;

final class PhotoDirLoader implements Runnable {

    private final ComposeScreen owner;

    PhotoDirLoader(final ComposeScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        final String photos = System.getProperty( "fileconn.dir.photos" );
        if ( photos != null &&
             photos.length() != 0 ) {
            final CoreClient core = CoreClient.getInstance();
            core.setGenericInfo( 10, photos );
        }
        if ( this.owner.observer == null ) {
            this.owner.observer = new FileBrowser();
        }
        this.owner.observer.reload();
    }

}
