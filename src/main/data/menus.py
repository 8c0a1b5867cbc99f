"""Keys, probe strings, menus and menu items: shorts 0-26, 292-298 and 766-963 of file i."""

# Key lists (keyMatches reads count << 16 | start). A value is the MicroEmulator key code + 50.
LEFT, RIGHT, UP, DOWN, FIRE, SOFT_L, SOFT_R = 47, 46, 49, 48, 45, 44, 43
K2, K4, K5, K6, K8 = 100, 102, 103, 104, 106
# Entry 14 is what hideNotify/showNotify "press" on a shown menu: a value keyPressed drops, so it only
# wakes the game thread and never selects a menu item.
WAKE = 111
KEYS = [UP, K2,                  # 0-1   verticalKey -1: a row up in play (the level select's stage -1)
        DOWN, K8,                # 2-3   verticalKey +1: a row down
        LEFT, K4,                # 4-5   horizontalKey -1: a column left in play, previous level, option
        RIGHT, K6,               # 6-7   horizontalKey +1: a column right, next level, option
        FIRE, K5,                # 8-9   fire in play
        UP, K2,                  # 10-11 menu up, text scroll up
        DOWN, K8,                # 12-13 menu down, text scroll down
        WAKE, SOFT_L, FIRE,      # 14-16 menu select, confirm yes, name entry done
        0, 0,                    # 17-18 unused
        FIRE, K5, SOFT_L, SOFT_R,  # 19-22 leave the splash
        LEFT, K4,                # 23-24 menu item action 2
        RIGHT, K6]               # 25-26 menu item action 3

PROBES = [0] * 7                 # loadStrings(n) loads all strings unless strings[PROBES[n]] is set

# Menus: id -> [type, title string, ...]; type 0 lists [count, item ids], type 1 is a text page
# [source, text id] (1 string, 2 high-score table, 3 statistics), type 2 is custom (7 = awards viewer).
MENUS = {
    0: [0, 34, 7, 18, 1, 24, 20, 19, 21, 5],      # root: continue, play, endless, help, options, extras, exit
    1: [0, 14, 5, 15, 22, 23, 4, 6],              # help: tutorial, how to play, controls, about endless, shop
    2: [0, 85, 7, 9, 14, 26, 27, 19, 20, 10],     # pause: resume, cancel orders, skip tutorial, quit level,
                                                  #        options, help, main menu
    3: [1, 82, 1, 83],                            # about (the code appends strings[84])
    4: [0, 15, 3, 16, 7, 17],                     # options: vibration, reset levels, erase all data
    5: [0, 16, 4, 25, 0, 2, 3],                   # extras: high scores, awards, statistics, about
    6: [1, 25, 1, 86],                            # how to play
    7: [2, 43],                                   # awards viewer
    8: [1, 26, 1, 87],                            # controls
    9: [1, 42, 2, 0],                             # high scores: table 0
    10: [1, 64, 3, 2],                            # statistics
    11: [1, 93, 1, 94],                           # about endless
    12: [1, 95, 1, 96],                           # about the shop
}

# Items: [type, value, state, text]. Types: 1 submenu (value = menu id), 2 runCommand, 3 handleCommand
# (value 1 = confirm first), 4 toggle options[value]. State 0 shown, 1 greyed, 2 hidden.
ITEMS = [
    [1, 7, 0, 43],    # 0  awards
    [3, 0, 0, 12],    # 1  play: level select
    [1, 10, 0, 64],   # 2  statistics
    [1, 3, 0, 82],    # 3  about
    [1, 11, 0, 93],   # 4  about endless
    [2, 1, 0, 17],    # 5  exit game (confirm)
    [1, 12, 0, 95],   # 6  about the shop
    [2, 1, 0, 40],    # 7  reset levels (confirm)
    [0, 0, 2, 97],    # 8  unused
    [2, 0, 0, 19],    # 9  resume
    [3, 0, 0, 91],    # 10 main menu
    [2, 0, 0, 97],    # 11 back (right soft key)
    [2, 0, 0, 1],     # 12 confirm: yes
    [2, 0, 0, 2],     # 13 confirm: no
    [3, 0, 0, 88],    # 14 cancel orders
    [3, 0, 0, 21],    # 15 tutorial
    [4, 0, 0, 38],    # 16 vibration on/off
    [3, 1, 0, 41],    # 17 erase all data (confirm)
    [3, 0, 2, 11],    # 18 continue (shown when a game is saved)
    [1, 4, 0, 15],    # 19 options
    [1, 1, 0, 14],    # 20 help
    [1, 5, 0, 16],    # 21 extras
    [1, 6, 0, 25],    # 22 how to play
    [1, 8, 0, 26],    # 23 controls
    [3, 0, 0, 13],    # 24 endless mode
    [1, 9, 0, 42],    # 25 high scores
    [3, 0, 2, 89],    # 26 skip tutorial
    [3, 1, 2, 90],    # 27 quit level (confirm)
]


def _menu_shorts():
    area, offsets = [], []
    for menu in range(13):
        offsets.append(len(area))
        area += MENUS[menu]
    assert len(area) <= 73
    return area + [0] * (73 - len(area)) + offsets


SHORTS = [
    (0, KEYS),
    (292, PROBES),
    (766, _menu_shorts()),
    (852, [v for item in ITEMS for v in item]),
]
