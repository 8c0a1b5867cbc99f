"""The 298 strings of file l, in order. %1, %2 ... are placeholders; \n breaks a line; \x14 / \x15 align
left / right; \x19<n>: and \x1c<n>: insert the panel's numbered item (see layoutText and drawInlineItem)."""

STRINGS = [
    'English',  # 0 probe string for loadStrings (dataTable[292..298] = 0)
    'Yes',  # 1 confirm dialog left soft key
    'No',  # 2 confirm dialog right soft key
    '%1\nAre you sure?',  # 3 confirm text, %1 = item label
    'Select',  # 4 left soft key on a normal menu item
    'Back',  # 5 right soft key in submenus, awards viewer, level page, specials menu
    'Change',  # 6 left soft key on a toggle item
    'Exit',  # 7 right soft key at root (not in game)
    'Resume',  # 8 right soft key at root of the pause menu
    'On',  # 9 toggle value
    'Off',  # 10 toggle value
    'Continue',  # 11 item 18
    'Play',  # 12 item 1 (play campaign: level page)
    'Endless mode',  # 13 item 24
    'Help',  # 14 item 20, menu 1 title
    'Options',  # 15 item 19, menu 4 title
    'Extras',  # 16 item 21, menu 5 title
    'Exit game',  # 17 item 5
    'Loading',  # 18 loading box (system font 0), dots appended
    'Resume',  # 19 item 9
    'Start',  # 20 shop phases 10/11 right soft key (starts the level)
    'Tutorial',  # 21 item 15
    'OK',  # 22 left soft key, many phases; name entry left soft key
    'Yes',  # 23 phases 2, 12, 15 left
    'No',  # 24 phases 2, 12, 15 right
    'How to play',  # 25 item 22, menu 6 title
    'Controls',  # 26 item 23, menu 8 title
    'Name',  # 27 promptInput input0 (not drawn)
    'Menu',  # 28 right soft key during play
    'Delete',  # 29 name entry right soft key
    'Buy',  # 30 shop left soft key
    'Hire',  # 31 shop left soft key on helper items 18..20
    'Play',  # 32 level page left soft key
    'Special',  # 33 play left soft key when a special can be used
    'Main menu',  # 34 root menu title
    '',  # 35 formatNumber prefix
    ',',  # 36 formatNumber thousands separator
    '\x14%1 %2\x15%3',  # 37 endless high-score row: rank, name, score (buildScoreTableText)
    'Vibration',  # 38 item 16 (toggle options[0])
    'New high score!\nEnter your name:\n\n',  # 39 panel before name entry
    'Reset levels',  # 40 item 7
    'Erase all data',  # 41 item 17
    'High scores',  # 42 item 25, menu 9 title
    'Awards',  # 43 item 0, menu 7 param
    'Play time: %1\nEarned: %2\nServed: %3\nLost: %4\n',  # 44 statistics part 1
    'Levels: %1/%2\nExpert: %3/%4\n',  # 45 statistics part 2
    'Endless best: %1\nEndless time: %2',  # 46 statistics part 3
    '%1%2:%3%4:%5%6',  # 47 formatTime h:mm:ss
    '%3%4:%5%6',  # 48 formatTime mm:ss (under one hour)
    'Saver',  # 49 award 0 name (awards viewer title, award popup)
    'Earner',  # 50 award 1 name (awards viewer title, award popup)
    'Big earner',  # 51 award 2 name (awards viewer title, award popup)
    'Rich',  # 52 award 3 name (awards viewer title, award popup)
    'Tycoon',  # 53 award 4 name (awards viewer title, award popup)
    'Stage 1 done',  # 54 award 5 name (awards viewer title, award popup)
    'Stage 2 done',  # 55 award 6 name (awards viewer title, award popup)
    'Stage 3 done',  # 56 award 7 name (awards viewer title, award popup)
    'Stage 4 done',  # 57 award 8 name (awards viewer title, award popup)
    'Stage 5 done',  # 58 award 9 name (awards viewer title, award popup)
    'Busy day',  # 59 award 10 name (awards viewer title, award popup)
    'Rush hour',  # 60 award 11 name (awards viewer title, award popup)
    'Non-stop',  # 61 award 12 name (awards viewer title, award popup)
    'Champion',  # 62 award 13 name (awards viewer title, award popup)
    'Perfectionist',  # 63 award 14 name (awards viewer title, award popup)
    'Statistics',  # 64 item 2, menu 10 title
    'Earn 3,000 in total.',  # 65 award 0 description (awards viewer panel, <= 2 lines)
    'Earn 10,000 in total.',  # 66 award 1 description (awards viewer panel, <= 2 lines)
    'Earn 25,000 in total.',  # 67 award 2 description (awards viewer panel, <= 2 lines)
    'Earn 50,000 in total.',  # 68 award 3 description (awards viewer panel, <= 2 lines)
    'Earn 100,000 in total.',  # 69 award 4 description (awards viewer panel, <= 2 lines)
    'Finish stage 1.',  # 70 award 5 description (awards viewer panel, <= 2 lines)
    'Finish stage 2.',  # 71 award 6 description (awards viewer panel, <= 2 lines)
    'Finish stage 3.',  # 72 award 7 description (awards viewer panel, <= 2 lines)
    'Finish stage 4.',  # 73 award 8 description (awards viewer panel, <= 2 lines)
    'Finish stage 5.',  # 74 award 9 description (awards viewer panel, <= 2 lines)
    'Serve 10 in one level.',  # 75 award 10 description (awards viewer panel, <= 2 lines)
    'Serve 15 in one level.',  # 76 award 11 description (awards viewer panel, <= 2 lines)
    'Serve 20 in one level.',  # 77 award 12 description (awards viewer panel, <= 2 lines)
    'Finish the last level.',  # 78 award 13 description (awards viewer panel, <= 2 lines)
    'Expert score on every level.',  # 79 award 14 description (awards viewer panel, <= 2 lines)
    'Start',  # 80 splash left soft key (splash never shown)
    'Welcome',  # 81 splash scrolling label (splash never shown)
    'About',  # 82 item 3, menu 3 title
    'A time-management game.\nServe customers, earn money and grow your shop.',  # 83 menu 3 text
    'Version 1.0',  # 84 appended to menu 3 text after a blank line
    'Paused',  # 85 menu 2 title
    'Customers come in and sit down. Put the cursor on a customer and press Fire to send them to the station they want, then press Fire on that station to serve them. Finished customers pay at the register. Happy customers tip more, so be quick! Reach the goal score before time runs out to unlock the next level.',  # 86 menu 6 text (How to play)
    'Arrows or 2/4/6/8: move\nFire or 5: select\n*: cancel orders\nLeft key: special\nRight key: menu',  # 87 menu 8
    'Cancel orders',  # 88 item 14
    'Skip tutorial',  # 89 item 26
    'Save and quit',  # 90 item 27
    'Main menu',  # 91 item 10
    'Erase all data?\nLevels, money, awards and scores will be lost.',  # 92 confirm text of item 17 (getConfirmText)
    'About endless',  # 93 item 4, menu 11 title
    'Serve as many customers as you can. The shop grows as you go. The game ends when a customer leaves unhappy. Try to beat the high score!',  # 94 menu 11 text (About endless)
    'About the shop',  # 95 item 6, menu 12 title
    'Before a level you may visit the shop. Move the cursor to an item and press Fire to buy it. Press the right soft key to start the level.',  # 96 menu 12 text (About the shop)
    'Back',  # 97 item 11 (never listed)
    '',  # 98 unused
    '',  # 99 unused
    '',  # 100 unused
    '',  # 101 unused
    'New award!',  # 102 award message head
    '\n',  # 103 award message separator
    'Endless mode',  # 104 level page stage name when endlessMode (106 + (-1) - 1)
    '',  # 105 unused
    'Stage 1',  # 106 level page stage name, tier 1
    'Stage 2',  # 107 level page stage name, tier 2
    'Stage 3',  # 108 level page stage name, tier 3
    'Stage 4',  # 109 level page stage name, tier 4
    'Stage 5',  # 110 level page stage name, tier 5
    'Level %1',  # 111 level page: level within stage (1..10)
    '',  # 112 unused
    '',  # 113 unused
    'Open for business!\nServe your customers.',  # 114 level start (campaign)
    '',  # 115 unused
    "Endless mode!\nDon't let anyone leave unhappy.",  # 116 level start (endless)
    'Your shop has grown!',  # 117 endless event added stations
    '+%1',  # 118 score popup
    '+%1 +%2',  # 119 score popup with tip
    'Goal reached!',  # 120 result head (score < expert)
    'Expert score!',  # 121 result head (score >= expert)
    '%1\nEarned: \x193:\nTips: \x194:\nTotal: \x196:\nLost: \x199:\nServed: \x1911:',  # 122 result screen 1
    'Old best:',  # 123 %1 of 124
    '%1 %2\nYour score:\n\x191:\nBetter by:\n\x192:',  # 124 previous-best screen 2
    '',  # 125 unused
    'Your best here: %1\nPlay again?',  # 126 phase 2
    'Goal not reached.\nTry again?',  # 127 phase 15
    '',  # 128 unused
    'Goal reached!',  # 129 in-level popup
    'Expert score!',  # 130 in-level popup
    'Money: %1',  # 131 money line (level page, shop HUD with %1 -> "")
    'Welcome to your shop! Reach the goal score to unlock the next level.',  # 132 first advanceLevel
    'Stage 2 unlocked!',  # 133 message on entering the first level of tier 2
    'Stage 3 unlocked!',  # 134 message on entering the first level of tier 3
    'Stage 4 unlocked!',  # 135 message on entering the first level of tier 4
    'Stage 5 unlocked!',  # 136 message on entering the first level of tier 5
    "Welcome to your shop! Let's learn how to serve customers.",  # 137 tutorial text shown when stepId goes 0 -> 1
    'Customers come in at the door and sit down. Here comes one!',  # 138 tutorial text shown when stepId goes 1 -> 2
    'The bubble shows what the customer wants next.',  # 139 tutorial text shown when stepId goes 2 -> 3
    "The customer is seated and waiting. Don't keep them waiting too long!",  # 140 tutorial text shown when stepId goes 3 -> 4
    'This is your cursor. Move it with the arrow keys.',  # 141 tutorial text shown when stepId goes 4 -> 5
    'Good! The cursor is on the customer.',  # 142 tutorial text shown when stepId goes 5 -> 6
    'First they want a wash. This is the wash station.',  # 143 tutorial text shown when stepId goes 6 -> 7
    'Put the cursor on the customer and press Fire to send them to the wash station.',  # 144 tutorial text shown when stepId goes 7 -> 8
    'Now move the cursor to the wash station.',  # 145 tutorial text shown when stepId goes 8 -> 9
    'Good. Wait until the customer gets there.',  # 146 tutorial text shown when stepId goes 9 -> 10
    'The customer is at the wash station.',  # 147 tutorial text shown when stepId goes 10 -> 11
    'Press Fire on the station to start working.',  # 148 tutorial text shown when stepId goes 11 -> 12
    'You are working. Wait until the job is done.',  # 149 tutorial text shown when stepId goes 12 -> 13
    'Done! Now press Fire on the customer to send them to the style station.',  # 150 tutorial text shown when stepId goes 13 -> 14
    'Move to the style station and press Fire when the customer is there.',  # 151 tutorial text shown when stepId goes 14 -> 15
    'Customers choose a style while you work.',  # 152 tutorial text shown when stepId goes 15 -> 16
    'Use Left/Right to try styles. Press Fire when they look happy.',  # 153 tutorial text shown when stepId goes 16 -> 17
    "They don't like that one. Try another!",  # 154 tutorial text shown when stepId goes 17 -> 18
    'They love this one! Press Fire to pick it.',  # 155 tutorial text shown when stepId goes 18 -> 19
    'Great choice! Happy customers pay more.',  # 156 tutorial text shown when stepId goes 19 -> 20
    'The style is done.',  # 157 tutorial text shown when stepId goes 20 -> 21
    'Next they want the dryer. Send the customer there.',  # 158 tutorial text shown when stepId goes 21 -> 22
    'Move to the dryer and press Fire when the customer is there.',  # 159 tutorial text shown when stepId goes 22 -> 23
    'Press Fire on the dryer to start.',  # 160 tutorial text shown when stepId goes 23 -> 24
    'Drying... please wait.',  # 161 tutorial text shown when stepId goes 24 -> 25
    'All done! The customer now goes to the register to pay.',  # 162 tutorial text shown when stepId goes 25 -> 26
    'Press Fire on the register to take the money.',  # 163 tutorial text shown when stepId goes 26 -> 27
    'Ringing up the bill...',  # 164 tutorial text shown when stepId goes 27 -> 28
    'You earned money! Happy customers give bigger tips.',  # 165 tutorial text shown when stepId goes 28 -> 29
    'Reach the goal score before time runs out.',  # 166 tutorial text shown when stepId goes 29 -> 30
    "That's the tutorial. Good luck!",  # 167 tutorial text shown when stepId goes 30 -> 31
    'Press the right soft key any time for the menu.',  # 168 tutorial text shown when stepId goes 31 -> 32
    'This is the shop. Spend your money on new stations and upgrades.',  # 169 one-time tip id 1 (showNewTip)
    'A special is ready! Press the left soft key to use it.',  # 170 one-time tip id 2 (showNewTip)
    'Coffee! Press Fire on the coffee machine to brew cups.',  # 171 one-time tip id 3 (showNewTip)
    'New service: colour! Pick the colour the customer likes.',  # 172 one-time tip id 4 (showNewTip)
    'New service: trim! Pick the trim the customer likes.',  # 173 one-time tip id 5 (showNewTip)
    'New service: badge! Pick the badge the customer likes.',  # 174 one-time tip id 6 (showNewTip)
    'New service: pattern! Pick the pattern the customer likes.',  # 175 one-time tip id 7 (showNewTip)
    'New service: wheel! Spin to the colour the customer likes.',  # 176 one-time tip id 8 (showNewTip)
    'SHOP',  # 177 shop HUD title
    'Shop: move to an item and press Fire to buy. Right soft key starts the level.',  # 178 phase 11
    '%1\nPrice: %2',  # 179 phase 10 item info
    '%1 -> %2\nPrice: %3\nBuy it?',  # 180 phase 12 confirm
    'Hire %1?\n%2\nPrice: %3',  # 181 phase 12 confirm for helpers 18..20
    'Not enough money!',  # 182 phase 13
    'Not enough money to hire!',  # 183 phase 13 helpers
    'Nothing left to buy here.',  # 184 phase 14
    'Seat spot',  # 185 shop: locked type 21, current name
    'Seat',  # 186 shop: locked type 21, name after purchase (becomes type 1)
    'Seat',  # 187 shop: station type 1, current name
    'Comfy seat',  # 188 shop: station type 1, name after upgrade (type 11)
    'Wash spot',  # 189 shop: locked type 22, current name
    'Wash station',  # 190 shop: locked type 22, name after purchase (becomes type 2)
    'Wash station',  # 191 shop: station type 2, current name
    'Fast wash station',  # 192 shop: station type 2, name after upgrade (type 12)
    'Style spot',  # 193 shop: locked type 23, current name
    'Style station',  # 194 shop: locked type 23, name after purchase (becomes type 3)
    'Style station',  # 195 shop: station type 3, current name
    'Comfy style station',  # 196 shop: station type 3, name after upgrade (type 13)
    'Dryer spot',  # 197 shop: locked type 24, current name
    'Dryer',  # 198 shop: locked type 24, name after purchase (becomes type 4)
    'Dryer',  # 199 shop: station type 4, current name
    'Fast dryer',  # 200 shop: station type 4, name after upgrade (type 14)
    'Decor spot',  # 201 shop: locked type 25, current name
    'Decor station',  # 202 shop: locked type 25, name after purchase (becomes type 5)
    'Decor station',  # 203 shop: station type 5, current name
    'Comfy decor station',  # 204 shop: station type 5, name after upgrade (type 15)
    'Finish spot',  # 205 shop: locked type 26, current name
    'Finish station',  # 206 shop: locked type 26, name after purchase (becomes type 6)
    'Finish station',  # 207 shop: station type 6, current name
    'Comfy finish station',  # 208 shop: station type 6, name after upgrade (type 16)
    'Coffee machine',  # 209 shop: coffee (type 8) at level 0, current
    'Coffee 1',  # 210 shop: coffee level 1
    'Coffee 1',  # 211 shop: coffee (type 8) at level 1, current
    'Coffee 2',  # 212 shop: coffee level 2
    'Coffee 2',  # 213 shop: coffee (type 8) at level 2, current
    'Coffee 3',  # 214 shop: coffee level 3
    'Coffee 3',  # 215 shop: coffee (type 8) at level 3, current
    'Coffee 4',  # 216 shop: coffee level 4
    'Patience charm',  # 217 shop: charger (type 9) at level 0, current
    'Charm 1',  # 218 shop: charger level 1
    'Charm 1',  # 219 shop: charger (type 9) at level 1, current
    'Charm 2',  # 220 shop: charger level 2
    'Charm 2',  # 221 shop: charger (type 9) at level 2, current
    'Charm 3',  # 222 shop: charger level 3
    'Charm 3',  # 223 shop: charger (type 9) at level 3, current
    'Charm 4',  # 224 shop: charger level 4
    'Old shoes',  # 225 shop: player speed (type 17) at level 0, current
    'Shoes 1',  # 226 shop: speed level 1
    'Shoes 1',  # 227 shop: player speed (type 17) at level 1, current
    'Shoes 2',  # 228 shop: speed level 2
    'Shoes 2',  # 229 shop: player speed (type 17) at level 2, current
    'Shoes 3',  # 230 shop: speed level 3
    'Coffee helper',  # 231 shop: helper type 18 name
    'Makes coffee for you.',  # 232 shop: helper type 18 description (%2 of strings[181])
    'Wash helper',  # 233 shop: helper type 19 name
    'Works the wash station.',  # 234 shop: helper type 19 description (%2 of strings[181])
    'Dryer helper',  # 235 shop: helper type 20 name
    'Works the dryer.',  # 236 shop: helper type 20 description (%2 of strings[181])
    'Music spot',  # 237 shop: special type 27, current
    'Calm music',  # 238 shop: special type 27, after purchase
    'Treat spot',  # 239 shop: special type 28, current
    'Free treats',  # 240 shop: special type 28, after purchase
    'Gift spot',  # 241 shop: special type 29, current
    'Happy hour',  # 242 shop: special type 29, after purchase
    'Classic',  # 243 dialog 4 (art/cut) option for art value 0
    'Modern',  # 244 dialog 4 (art/cut) option for art value 1
    'Sporty',  # 245 dialog 4 (art/cut) option for art value 2
    'Elegant',  # 246 dialog 4 (art/cut) option for art value 3
    'Funky',  # 247 dialog 4 (art/cut) option for art value 4
    'Retro',  # 248 dialog 4 (art/cut) option for art value 5
    'Cute',  # 249 dialog 4 (art/cut) option for art value 6
    'Cool',  # 250 dialog 4 (art/cut) option for art value 7
    'Wild',  # 251 dialog 4 (art/cut) option for art value 8
    'Simple',  # 252 dialog 4 (art/cut) option for art value 9
    'Fancy',  # 253 dialog 4 (art/cut) option for art value 10
    'Royal',  # 254 dialog 4 (art/cut) option for art value 11
    'Plain',  # 255 dialog 7 (pattern) option 0
    'Stripes',  # 256 dialog 7 (pattern) option 1
    'Dots',  # 257 dialog 7 (pattern) option 2
    'Checks',  # 258 dialog 7 (pattern) option 3
    'Stars',  # 259 dialog 7 (pattern) option 4
    'Hearts',  # 260 dialog 7 (pattern) option 5
    'Waves',  # 261 spare (dialog 7 would need option index 6/7; capped at 6)
    'Zigzag',  # 262 spare (dialog 7 would need option index 6/7; capped at 6)
    'Red',  # 263 dialog 3 (colour) option 0
    'Blue',  # 264 dialog 3 (colour) option 1
    'Green',  # 265 dialog 3 (colour) option 2
    'Yellow',  # 266 dialog 3 (colour) option 3
    'Pink',  # 267 dialog 3 (colour) option 4
    'Purple',  # 268 dialog 3 (colour) option 5
    'Orange',  # 269 spare (dialog 3 asks for 9 options, capped at 6)
    'White',  # 270 spare (dialog 3 asks for 9 options, capped at 6)
    'Gold trim',  # 271 dialog 8 (trim) option 0
    'Silver trim',  # 272 dialog 8 (trim) option 1
    'Black trim',  # 273 dialog 8 (trim) option 2
    'White trim',  # 274 dialog 8 (trim) option 3
    'Red trim',  # 275 dialog 8 (trim) option 4
    'Blue trim',  # 276 dialog 8 (trim) option 5
    'Sunny',  # 277 dialog 9 (wheel) option 0
    'Ocean',  # 278 dialog 9 (wheel) option 1
    'Forest',  # 279 dialog 9 (wheel) option 2
    'Berry',  # 280 dialog 9 (wheel) option 3
    'Candy',  # 281 dialog 9 (wheel) option 4
    'Night',  # 282 dialog 9 (wheel) option 5
    'Star',  # 283 dialog 5 (badge) option 0
    'Heart',  # 284 dialog 5 (badge) option 1
    'Flower',  # 285 dialog 5 (badge) option 2
    'Moon',  # 286 dialog 5 (badge) option 3
    'Sun',  # 287 dialog 5 (badge) option 4
    'Bolt',  # 288 dialog 5 (badge) option 5
    'What would they like?',  # 289 dialog prompt
    'They love the colour!',  # 290 win, dialog 3
    'They love the style!',  # 291 win, dialog 4
    'They love the badge!',  # 292 win, dialog 5
    'They love the pattern!',  # 293 win, dialog 7
    'They love the trim!',  # 294 win, dialog 8
    'They love the wheel!',  # 295 win, dialog 9
    "It's OK.",  # 296 neutral outcome
    "They don't like it.",  # 297 losing outcome
]
