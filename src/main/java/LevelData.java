/** The dialogue scripts that the levels' events show (PlayCanvas.selectLevel). */
public interface LevelData {
    /** Number of lines of each script. */
    int[] SCRIPT_LENGTHS = {};
    /**
     * Entry 0 is the scratch line startSequence writes; then script 0's lines, script 1's, ...
     * A line: string id in bits 0-15, 0x10000 top, 0x20000 middle, 0x40000 padded, speaker in bits 24-31.
     */
    int[] SCRIPT_LINES = {0};
}
