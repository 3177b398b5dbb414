<?xml version="1.0" encoding="UTF-8"?>
<root>
<category_list>
<category><code>basic</code><name>기본</name><sort>1</sort></category>
</category_list>
</root>
