#!/usr/bin/env bash
# Builds the native stand-ins under stubs/native into the given folder (java.library.path of the tests).
set -euo pipefail
out=${1:-target/native}
mkdir -p "$out"
