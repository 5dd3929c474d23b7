/*
 * Stand-in for the cocos2d-x engine's native libraries (cocosdenshion, box2d, cocos2d): each is
 * built from this empty file so that MadParkingActivity can load it. The game's own natives are
 * in madparking.c.
 */
