public interface Constants {

    // Animation frames of tiles 0-8: gems 3-6 have 5, bomb 7 and dynamite 8 have 3.
    int[] tileLimits = { 0, 0, 0, 5, 5, 5, 5, 3, 3 };

    // 1-based frames of the 10-frame fig_anim strips, 5 moods for each of the 5 gem pair characters.
    int[][] iconFrames = {
        { 1, 2, 1, 2 }, { 3, 4, 3, 4 }, { 5, 6, 5, 6 }, { 7, 8, 7, 8 }, { 9, 10, 9, 10 },
        { 1, 2, 1, 2 }, { 3, 4, 3, 4 }, { 5, 6, 5, 6 }, { 7, 8, 7, 8 }, { 9, 10, 9, 10 },
        { 1, 2, 1, 2 }, { 3, 4, 3, 4 }, { 5, 6, 5, 6 }, { 7, 8, 7, 8 }, { 9, 10, 9, 10 },
        { 1, 2, 1, 2 }, { 3, 4, 3, 4 }, { 5, 6, 5, 6 }, { 7, 8, 7, 8 }, { 9, 10, 9, 10 },
        { 1, 2, 1, 2 }, { 3, 4, 3, 4 }, { 5, 6, 5, 6 }, { 7, 8, 7, 8 }, { 9, 10, 9, 10 },
    };

    // {panel title, options...}: 36 toggle, 38 next level, 39 info, 40 restart, 41 exit
    int[] endMenuDefault = { 35, 36, 39, 40, 41 };
    int[] endMenuNext = { 37, 38, 40, 41 };
    int[] endMenuFail = { 43, 40, 41 };

    // {left soft icon, right soft icon, back target, then label and target pairs};
    // targets up to 10 open that menu, 200-210 start a game or open a level list, 10000 asks to exit.
    int[][] menuTable = {
        { -1, -1, 0 },
        { 0, 1, 10000, 1, 3, 2, 2, 4, 5, 5, 7, 6, 6 },
        { 0, 2, 1, 22, 0, 23, 0, 24, 0, 25, 0, 27, 0, 26, 7 },
        { 0, 2, 1, 7, 210, 3, 200, 12, 9, 14, 10 },
        { -1, -1, 0 },
        { -1, 2, 1 },
        { -1, 2, 1 },
        { -1, 2, 1 },
        { -1, -1, 0 },
        { 0, 2, 3, 8, 201, 9, 202, 10, 203, 11, 204 },
        { 0, 2, 3, 15, 205, 16, 206, 17, 207, 18, 208, 19, 209 },
    };
}
