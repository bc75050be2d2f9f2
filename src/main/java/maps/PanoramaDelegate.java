package maps;

/** The owner of a panorama callback: the delegate of a street view panorama fragment or view. */
public interface PanoramaDelegate {
}
