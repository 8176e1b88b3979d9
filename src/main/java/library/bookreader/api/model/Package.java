/*
 * Maps a package XML root to the list of Product entries in its Store element.
 */
package library.bookreader.api.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "package")
public class Package {
    @ElementList(name = "Store")
    public List<Product> Store;
}
