/**
 * The dialogue scripts that the levels' events show (PlayCanvas.showText).
 *
 * The strings (ids 130 and up) are the story lines of strings_XX.sbin; the speaker's name is string
 * 30 + speaker (0 Harry, 1 Ron, 2 Hermione, 3 Neville, 4 Ginny, 5 Luna, 6 Dumbledore, 7 Snape,
 * 8 Umbridge, 9 Sirius, 10 Lucius, 11 Bellatrix, 12 Voldemort, 13 Cho, 14 Filch, 15 Death Eater,
 * 16 McGonagall, 17 Hagrid, 18 Fred, 19 George, 20 Kingsley); 21 shows no name. A string starting
 * with '_' is a hint, skipped while the HINTS option is off. Events also show two strings without
 * a script: 183 (kind 4 with mode 1, level 2) and 188 (kind 4 with targetX 0, level 6).
 */
public interface LevelData {
    /** Number of lines of each script. */
    int[] SCRIPT_LENGTHS = {
        4, // script 0: level 1, at the start (event kind 4)
        4, // script 1: level 1, the duel scene, before the duel (event kind 16, amount 1)
        2, // script 2: level 1, the duel scene, after the duel (kind 16, amount + 1)
        3, // script 3: level 1, the duel scene, Umbridge arrives (kind 16, amount + 2)
        3, // script 4: level 2, at the start (event kind 4)
        2, // script 5: level 2, the camera shows the cabinet (event kind 2)
        2, // script 6: level 2, out of the cabinet (event kind 4)
        3, // script 7: level 3, at the start (event kind 0, amount 7)
        3, // script 8: level 3, before the duel (event kind 4)
        2, // script 9: level 3, after the duel (event kind 4, armed by the duel, kind 18)
        3, // script 10: level 4, at the start (event kind 4)
        2, // script 11: level 4, before the tapping game (event kind 4)
        2, // script 12: level 4, the ride ends (event kind 9, amount 12)
        3, // script 13: level 4, Luna and the mount (event kind 4)
        3, // script 14: level 5, at the start (event kind 4)
        2, // script 15: level 5, the cauldron room (event kind 4)
        2, // script 16: level 5, the potion is done (event kind 4, armed by the catch game, kind 17)
        3, // script 17: level 6, at the start (event kind 4)
        2, // script 18: level 6, in the middle of the arena (event kind 4)
        3, // script 19: level 7, at the start (event kind 4)
        2, // script 20: level 7, at the door (event kind 4, before the teleport)
        2  // script 21: level 7, the room of the veil (event kind 4)
    };
    /**
     * Entry 0 is the scratch line startSequence writes; then script 0's lines, script 1's, ...
     * A line: string id in bits 0-15, 0x10000 top, 0x20000 middle, 0x40000 padded, speaker in bits 24-31.
     */
    int[] SCRIPT_LINES = {
        0, // the scratch line
        // script 0: level 1, at the start (event kind 4); Hermione, Ron, Harry, no speaker
        130 | 2 << 24,
        131 | 1 << 24,
        132 | 0 << 24,
        133 | 0x20000 | 0x40000 | 21 << 24,
        // script 1: level 1, the duel scene, before the duel (event kind 16, amount 1); no speaker, Filch, Harry, no speaker
        134 | 0x40000 | 21 << 24,
        135 | 14 << 24,
        136 | 0 << 24,
        137 | 0x20000 | 0x40000 | 21 << 24,
        // script 2: level 1, the duel scene, after the duel (kind 16, amount + 1); no speaker, Harry
        138 | 0x40000 | 21 << 24,
        139 | 0 << 24,
        // script 3: level 1, the duel scene, Umbridge arrives (kind 16, amount + 2); Umbridge, Harry, Umbridge
        140 | 8 << 24,
        141 | 0 << 24,
        142 | 8 << 24,
        // script 4: level 2, at the start (event kind 4); Hermione, Ron, Harry
        143 | 2 << 24,
        144 | 1 << 24,
        145 | 0 << 24,
        // script 5: level 2, the camera shows the cabinet (event kind 2); Hermione, Harry
        146 | 0x10000 | 2 << 24,
        147 | 0x10000 | 0 << 24,
        // script 6: level 2, out of the cabinet (event kind 4); Ron, Hermione
        148 | 1 << 24,
        149 | 2 << 24,
        // script 7: level 3, at the start (event kind 0, amount 7); Hagrid, Harry, Hagrid
        150 | 17 << 24,
        151 | 0 << 24,
        152 | 17 << 24,
        // script 8: level 3, before the duel (event kind 4); Harry, no speaker, Harry
        153 | 0 << 24,
        154 | 0x40000 | 21 << 24,
        155 | 0 << 24,
        // script 9: level 3, after the duel (event kind 4, armed by the duel, kind 18); Neville, Harry
        156 | 3 << 24,
        157 | 0 << 24,
        // script 10: level 4, at the start (event kind 4); Ron, Hermione, no speaker
        158 | 1 << 24,
        159 | 2 << 24,
        160 | 0x20000 | 0x40000 | 21 << 24,
        // script 11: level 4, before the tapping game (event kind 4); Ron, no speaker
        161 | 1 << 24,
        162 | 0x20000 | 0x40000 | 21 << 24,
        // script 12: level 4, the ride ends (event kind 9, amount 12); Luna, Ron
        163 | 5 << 24,
        164 | 1 << 24,
        // script 13: level 4, Luna and the mount (event kind 4); Luna, Ron, Luna
        165 | 5 << 24,
        166 | 1 << 24,
        167 | 5 << 24,
        // script 14: level 5, at the start (event kind 4); Snape, Harry, no speaker
        168 | 7 << 24,
        169 | 0 << 24,
        170 | 0x20000 | 0x40000 | 21 << 24,
        // script 15: level 5, the cauldron room (event kind 4); Snape, Hermione
        171 | 7 << 24,
        172 | 2 << 24,
        // script 16: level 5, the potion is done (event kind 4, armed by the catch game, kind 17); Snape, Harry
        173 | 7 << 24,
        174 | 0 << 24,
        // script 17: level 6, at the start (event kind 4); Sirius, Harry, no speaker
        175 | 9 << 24,
        176 | 0 << 24,
        177 | 0x20000 | 0x40000 | 21 << 24,
        // script 18: level 6, in the middle of the arena (event kind 4); Death Eater, Harry
        178 | 15 << 24,
        179 | 0 << 24,
        // script 19: level 7, at the start (event kind 4); Harry, Ginny, Luna
        180 | 0 << 24,
        181 | 4 << 24,
        182 | 5 << 24,
        // script 20: level 7, at the door (event kind 4, before the teleport); Hermione, Harry
        184 | 2 << 24,
        185 | 0 << 24,
        // script 21: level 7, the room of the veil (event kind 4); Bellatrix, Harry
        186 | 11 << 24,
        187 | 0 << 24
    };
}
