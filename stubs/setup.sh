#!/bin/sh
# Installs what the build and the stand-ins need (run as root): aapt and the framework
# resources it links against, and the app's server names pointed at the stand-ins on 127.0.0.1.
set -e
apt-get update -qq
DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
grep -q "portal.example" /etc/hosts || echo "127.0.0.1 portal.example api.example api.service.example" >> /etc/hosts
