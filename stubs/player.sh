#!/bin/sh
# Stand-in for the player's own files, which Main reads and this machine lacks: the player's
# /system/bin/cat (Main runs it to read ZEN_config.bin) becomes a link to this machine's cat,
# and /factory/serial.txt gets a serial with Main's CORRECT_SERIAL (253) at characters 4 to 6.
# Run as root, before starting the app or its tests.
set -e
mkdir -p /system/bin /factory
ln -sf "$(command -v cat)" /system/bin/cat
printf 'FNLR253000001\n' > /factory/serial.txt
