#!/usr/bin/env bash
# Stand-in for the card-writer device: it writes no card. It listens on topic
# cardWriter of the local MQTT broker and, for each card whose "device" is DEVICE,
# answers DEVICE/OK on topic confirm; cards for other devices get no answer.
device=${1:?usage: stubs/card-writer.sh DEVICE}
mosquitto_sub -t cardWriter | while read -r card; do
    case "$card" in
        *"\"device\":\"$device\""*) echo "$card"; mosquitto_pub -t confirm -m "$device/OK" ;;
    esac
done
