<?xml version="1.0" encoding="UTF-8"?>
<list>
  <img img="Note9s_t01.png" content="t01" size="Note9s"/>
</list>
