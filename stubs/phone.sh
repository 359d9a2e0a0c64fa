#!/bin/sh
# Stand-in for the rooted phone's file system: lays out on this machine the phone's folders that the
# app names, with a few sample pairings and no free-run marker. The machine's own su, run by root,
# serves as the phone's su.
mkdir -p /data/misc/bluetoothd/00:11:22:33:44:55 /data/data/com.android.calendar /system/bin
echo "AA:BB:CC:DD:EE:FF Headset" > /data/misc/bluetoothd/00:11:22:33:44:55/names
echo "AA:BB:CC:DD:EE:FF 0123456789ABCDEF0123456789ABCDEF 0 4" > /data/misc/bluetoothd/00:11:22:33:44:55/linkkeys
echo "[General]" > /data/misc/bluetoothd/00:11:22:33:44:55/config
rm -f /data/data/com.android.calendar/data.bin
ln -sf "$(command -v rm)" /system/bin/rm
