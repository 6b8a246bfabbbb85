#!/usr/bin/env bash
# Installs what the build needs from Debian: aapt2 and the framework resources it links against,
# Open CASCADE and zlib for the native engine, apksigner for the update run's APK.
set -euo pipefail
SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
$SUDO apt-get update -q
DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q --no-install-recommends \
  aapt android-framework-res apksigner zlib1g-dev \
  libocct-data-exchange-dev libocct-modeling-algorithms-dev libocct-modeling-data-dev libocct-foundation-dev \
  maven openjdk-17-jdk-headless g++
