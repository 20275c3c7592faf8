package unnamed;

public interface LevelTable {
    short[] levels = {53, 45, 51, 71, 80, 98};
}
