#!/bin/sh
# Stand-in for the ansible installer package (ansible_install.zip) that AnsibleConfig unpacks into
# <home>/ansible and runs. Ansible comes from Debian's package here (.ci/run installs it): this
# only checks that it is on the PATH.
if command -v ansible >/dev/null 2>&1; then
    ansible --version | sed -n 1p
else
    echo "ansible not found: apt-get install -y ansible" >&2
    exit 1
fi
