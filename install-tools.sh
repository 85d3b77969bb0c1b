#!/usr/bin/env bash
# Installs what the build needs from Debian: aapt, framework-res.apk (aapt's -I) and unzip.
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
   || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  apt-get install -y -qq aapt android-framework-res unzip
fi
