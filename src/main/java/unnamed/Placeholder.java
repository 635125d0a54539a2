package unnamed;

final public class Placeholder {

}
