package unnamed;

public interface PairCallback {
  void onPair(Z7Setting setting1, Z7Setting setting2);
}
